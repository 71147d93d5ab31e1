/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.event;

import de.dynetic.gui.InputField;

/**
 * Hears of the changes of an input field.
 */
public interface FieldListener
{
    /**
     * The field started editing (it got the focus or was set to editing).
     * @param field The field
     */
    void changeFieldCallback ( InputField field );

    /**
     * The field stopped editing (the focus left it).
     * @param field The field
     */
    void onEditFocus ( InputField field );

    /**
     * Called after every key the field handled (text or caret changed).
     * @param field The field
     */
    void onFieldValidate ( InputField field );

    /**
     * Called when a key changed the text of the field.
     * @param field The field
     */
    void onFieldChanged ( InputField field );
}
