/*
 * Builds an advanced search form: a keyword field with a digits toggle, min and max price and
 * ends-in fields, then five sort rows and three show-only rows that each act as a single-choice
 * group. The constructor adds the items in display order, fills them from AppConfig static fields
 * and calls showWaitBox before each group. Item ids drive the input handling: handleCommand and
 * updateOptionIcons react to option rows and the checkbox, and keyPressed handles back and
 * confirm, writing prices and ends-in into AppConfig before switching screens. Several field
 * callbacks flip clearEnabled and the right soft key between clear and back.
 */
package de.ixmevo;

import javax.microedition.lcdui.Canvas;

public class AdvSearchScreen extends ActionScreen {
	private de.dynetic.gui.Label minPriceLabel, maxPriceLabel, endsInLabel;
	private de.dynetic.gui.Panel minPriceRow, maxPriceRow, searchRow, endsInRow;
	private de.dynetic.gui.Panel[] showOnlyRows, sortByRows;
	private de.dynetic.gui.CheckBox digitsCheckBox;
	private de.dynetic.gui.ImageItem[] showOnlyIcons, sortByIcons;
	private String[] showOnlyLabels, sortByLabels = null;
	/**
	 * Option rows get the id base plus their index, so 100 to 102 are show-only rows and 200 to
	 * 204 are sort rows; updateOptionIcons subtracts the base to get the index back. selectedId
	 * keeps the last id passed to handleCommand.
	 */
	private int showOnlyIdBase = 100, sortByIdBase = 200, selectedId;
	/**
	 * Cleared when args[2] is 0; while set, leaving by back calls resetDefaults.
	 */
	private boolean resetOnBack = true;
	/**
	 * The array this screen was opened with; keyPressed writes the keyword into slot 1 and pushes
	 * the array on the screen stack so the search can return here.
	 */
	private Object[] searchArgs = null;
	/**
	 * While true, the back key is re-dispatched as the clear key in keyPressed.
	 */
	private boolean clearEnabled = false;
	private int unusedCounter = 0;
	private de.dynetic.gui.InputField searchField, minPriceField, maxPriceField, endsInField;
	private final int defaultIndex = 0, defaultMode = 1, defaultLayout = 1, defaultPadding = 1, defaultAlign = 1;
	/**
	 * Read from args[3], and passed to screen 17 when the search was not started from screen 1.
	 */
	private int searchMode = 1;

	/**
	 * The args slots are read as: [0] Integer previous screen id, [1] String keyword, [2] Integer
	 * back-reset flag (0 means keep values), [3] Integer search mode.
	 */
	public AdvSearchScreen(Object[] args) {
		super(Strings.get("TITLE_ADV_SEARCH_OPT"), -1, false);

		searchArgs = args;

		// Labels take 40% of the width; on a 240 px screen labelW is 96, and each value field gets
		// contentWidth minus 96.
		int labelW = (screenWidth * 40) / 100;
		showOnlyLabels = new String[]{Strings.get("FILTER_OPTIONS_1"), Strings.get("FILTER_OPTIONS_2"),
									      Strings.get("FILTER_OPTIONS_3")};
		sortByLabels = new String[]{Strings.get("SEARCH_OPTIONS_SORT_TIME_1"), Strings.get("SEARCH_OPTIONS_SORT_TIME_2"),
									    Strings.get("SEARCH_OPTIONS_SORT_PRICE_1"), Strings.get("SEARCH_OPTIONS_SORT_PRICE_2"),
									    Strings.get("SEARCH_OPTIONS_SORT_BEST_MATCH")};

		digitsCheckBox = new de.dynetic.gui.CheckBox(Strings.get("TEXT_ADVS_DIGITS"), 0, -1, menuFont, baseFont, contentWidth);
		digitsCheckBox.setId(222);
		digitsCheckBox.setCommandListener(this);
		setOptions(null, null);
		setTopAction(cmdBack, -3);
		showWaitBox(Strings.get("TEXT_ADVS_SFOR"));
		searchRow = new de.dynetic.gui.Panel(contentWidth, -1, -1, 1);
		searchRow.setCommandListener(this);
		searchRow.setFocusable(true);
		searchRow.setBackground(11119017);
		searchRow.setFocusFont(menuFont);
		searchRow.setId(500);

		// search
		searchField = new de.dynetic.gui.InputField(de.ixmevo.misc.AppConfig.fieldMaxLength, 0, contentWidth, -1);
		if (args != null) {
			// The casts sit in a try, so a short array or a wrong type leaves lastScreenId and
			// searchMode at their prior values.
			try {
				lastScreenId = ((Integer)args[0]).intValue();
				searchMode = ((Integer)args[3]).intValue();
			} catch (Throwable t) {
				// ignore
			}

			resetOnBack = ((Integer)args[2]).intValue() == 0;
		}

		// The checkbox was built just above, so its initial state alone picks digit mode 2 or text
		// mode 0.
		if (digitsCheckBox.isChecked()) {
			searchField.setInputMode(2);
		} else {
			searchField.setInputMode(0);
		}

		searchField.setFocusable(true);
		searchField.setBackground(grayColor);
		searchField.setBordered(true);
		searchField.setFocusFont(menuFont);
		searchField.setFont(baseFont);
		searchField.setPredictive(true);

		// Slot 1 is only read when the array has more than one element; otherwise the field keeps
		// its initial text.
		if (args != null && args.length > 1) {
			searchField.setText((String)args[1]);
		}

		searchField.setListener(this);

		// A prefilled keyword enables the search soft key at once rather than waiting for an edit
		// callback.
		if (searchField.getText().length() > 0) {
			leftSoftKey.setLabel(cmdSearch);
			rightSoftKey.setLabel(cmdBack);
			clearEnabled = false;
		}

		searchRow.add(searchField, 1);
		addItem(digitsCheckBox, itemSpacing, 5);

		// One label serves as the input-mode hint for all four fields and sits above the search
		// row.
		de.dynetic.gui.Label inputModeLabel = new de.dynetic.gui.Label("abc", 0, -1, boldFont, contentWidth);

		inputModeLabel.setFocusable(false);
		inputModeLabel.setAlignment(3);
		searchField.setHintLabel(inputModeLabel);
		addItem(inputModeLabel, itemSpacing, 0);
		addItem(searchRow, itemSpacing, 1);

		// prices and ends in
		minPriceRow = new de.dynetic.gui.Panel(contentWidth, -1, -1, 2);
		maxPriceRow = new de.dynetic.gui.Panel(contentWidth, -1, -1, 2);
		endsInRow = new de.dynetic.gui.Panel(contentWidth, -1, -1, 2);

		showWaitBox(Strings.get("TEXT_ADVS_PRICED"));
		minPriceRow.setCommandListener(this);
		minPriceRow.setFocusable(true);
		minPriceRow.setId(300);

		maxPriceRow.setCommandListener(this);
		maxPriceRow.setFocusable(true);
		maxPriceRow.setId(400);

		endsInRow.setCommandListener(this);
		endsInRow.setFocusable(true);
		endsInRow.setId(600);

		minPriceLabel = new de.dynetic.gui.Label(Strings.get("TEXT_ADVS_MIN") + "(" + de.ixmevo.misc.LanguageTable.currencyNames[de.ixmevo.misc.AppConfig.currencyIndex()] + "):", 
						     0, -1, -1, 0, baseFont, labelW);
		minPriceLabel.setFocusable(false);

		minPriceField = new de.dynetic.gui.InputField(de.ixmevo.misc.AppConfig.fieldMaxLength, 5, contentWidth - labelW, -1);
		minPriceField.setBackground(11119017);
		minPriceField.setBordered(true);
		minPriceField.setFocusFont(menuFont);
		minPriceField.setInputMode(5);
		minPriceField.setFont(baseFont);
		minPriceField.setListener(this);
		minPriceField.setDecimal(true);
		minPriceField.setInputType(de.ixmevo.misc.AppConfig.decimalSeparator());
		minPriceField.setHintLabel(inputModeLabel);

		// "0" marks an unset value in AppConfig, and keyPressed stores "0" for an empty field, so
		// an empty field comes back empty instead of showing 0.
		if (de.ixmevo.misc.AppConfig.minPrice.equals("0") == false) {
			minPriceField.setText(localizeDecimal(de.ixmevo.misc.AppConfig.minPrice));
		}

		maxPriceLabel = new de.dynetic.gui.Label(Strings.get("TEXT_ADVS_MAX") + "(" + de.ixmevo.misc.LanguageTable.currencyNames[de.ixmevo.misc.AppConfig.currencyIndex()] + "):", 
						     0, -1, -1, 0, baseFont, labelW);
		maxPriceLabel.setFocusable(false);

		maxPriceField = new de.dynetic.gui.InputField(de.ixmevo.misc.AppConfig.fieldMaxLength, 5, contentWidth - labelW, -1);
		maxPriceField.setBackground(11119017);
		maxPriceField.setBordered(true);
		maxPriceField.setFocusFont(menuFont);
		maxPriceField.setInputMode(5);
		maxPriceField.setFont(baseFont);
		maxPriceField.setListener(this);
		maxPriceField.setDecimal(true);
		maxPriceField.setInputType(de.ixmevo.misc.AppConfig.decimalSeparator());
		maxPriceField.setHintLabel(inputModeLabel);

		if (de.ixmevo.misc.AppConfig.maxPrice.equals("0") == false) {
			maxPriceField.setText(localizeDecimal(de.ixmevo.misc.AppConfig.maxPrice));
		}

		endsInLabel = new de.dynetic.gui.Label(Strings.get("TEXT_ADVS_ENDSIN"), 0, -1, -1, 0, baseFont, labelW);
		endsInLabel.setFocusable(false);

		endsInField = new de.dynetic.gui.InputField(de.ixmevo.misc.AppConfig.fieldMaxLength, 5, contentWidth - labelW, -1);
		endsInField.setBackground(11119017);
		endsInField.setBordered(true);
		endsInField.setFocusFont(menuFont);
		endsInField.setInputMode(5);
		endsInField.setFont(baseFont);
		endsInField.setListener(this);
		endsInField.setHintLabel(inputModeLabel);

		if (de.ixmevo.misc.AppConfig.endsIn.equals("0") == false) {
			endsInField.setText(localizeDecimal(de.ixmevo.misc.AppConfig.endsIn));
		}

		minPriceRow.add(minPriceLabel, 1);
		minPriceRow.add(minPriceField, 1);
		maxPriceRow.add(maxPriceLabel, 1);
		maxPriceRow.add(maxPriceField, 1);
		endsInRow.add(endsInLabel, 1);
		endsInRow.add(endsInField, 1);
		minPriceRow.setAlignment(1);
		maxPriceRow.setAlignment(1);
		endsInRow.setAlignment(1);
		// The order of addItem calls sets the layout and focus order: checkbox, hint label, search
		// row, min, max, ends-in, sort rows, show-only rows.
		addItem(minPriceRow, itemSpacing, 5);
		addItem(maxPriceRow, itemSpacing, 5);

		// listing options, then sort order
		showWaitBox(Strings.get("TEXT_ADVS_LOPTIONS"));
		addItem(endsInRow, itemSpacing, 5);
		showWaitBox(Strings.get("TEXT_ADVS_SORTBY"));
		sortByRows = new de.dynetic.gui.Panel[sortByLabels.length];
		sortByIcons = new de.dynetic.gui.ImageItem[sortByLabels.length];

		// The wider of the two icons sets the label width, so labels line up whichever icon a row
		// shows.
		int iconWidth = Math.max(mainApp.selectedIcon.getWidth(), mainApp.unselectedIcon.getWidth());

		for (int i = 0;i < sortByRows.length;i++) {
			sortByRows[i] = new de.dynetic.gui.Panel(contentWidth, -1, -1, 2);
			de.dynetic.gui.Label optionLabel = new de.dynetic.gui.Label(sortByLabels[i], 0, -1, baseFont, contentWidth - iconWidth);

			// The initial selection comes from AppConfig.defaultSort. An index outside 0 to 4 leaves
			// every sort row unselected.
			if (i == de.ixmevo.misc.AppConfig.defaultSort) {
				sortByIcons[i] = new de.dynetic.gui.ImageItem(mainApp.selectedIcon);
			} else {
				sortByIcons[i] = new de.dynetic.gui.ImageItem(mainApp.unselectedIcon);
			}

			sortByRows[i].add(sortByIcons[i], 1);
			sortByRows[i].add(optionLabel, 1);
			sortByRows[i].setCommandListener(this);
			sortByRows[i].setFocusable(true);
			sortByRows[i].setPadding(10);
			sortByRows[i].setFocusFont(menuFont);
			sortByRows[i].setFocusGradient(highlightSoft, 16777215, 200);
			sortByRows[i].setId(sortByIdBase + i);
			addItem(sortByRows[i], itemSpacing, 5);
		}

		// show only options
		showWaitBox(Strings.get("TEXT_ADVS_SHOWONLY"));
		showOnlyRows = new de.dynetic.gui.Panel[3];
		showOnlyIcons = new de.dynetic.gui.ImageItem[3];

		for (int i = 0;i < showOnlyRows.length;i++) {
			showOnlyRows[i] = new de.dynetic.gui.Panel(contentWidth, -1, -1, 2);

			de.dynetic.gui.Label optionLabel = new de.dynetic.gui.Label(showOnlyLabels[i], 0, -1, baseFont, contentWidth - iconWidth);

			// Same rule as the sort rows: AppConfig.defaultRange outside 0 to 2 leaves every
			// show-only row unselected.
			if (i == de.ixmevo.misc.AppConfig.defaultRange) {
				showOnlyIcons[i] = new de.dynetic.gui.ImageItem(mainApp.selectedIcon);
			} else {
				showOnlyIcons[i] = new de.dynetic.gui.ImageItem(mainApp.unselectedIcon);
			}

			showOnlyRows[i].add(showOnlyIcons[i], 1);
			showOnlyRows[i].add(optionLabel, 1);
			showOnlyRows[i].setCommandListener(this);
			showOnlyRows[i].setFocusable(true);
			showOnlyRows[i].setPadding(10);
			showOnlyRows[i].setFocusFont(menuFont);
			showOnlyRows[i].setFocusGradient(highlightSoft, 16777215, 200);
			showOnlyRows[i].setId(showOnlyIdBase + i);
			addItem(showOnlyRows[i], itemSpacing, 5);
		}
	}

	/**
	 * Ends editing in each field and drops the reference before base cleanup; after this call the
	 * four field references are null.
	 */
	public void clearEditors() {
		if (endsInField != null) {
			endsInField.setEditing(false);
			endsInField = null;
		}

		if (minPriceField != null) {
			minPriceField.setEditing(false);
			minPriceField = null;
		}

		if (maxPriceField != null) {
			maxPriceField.setEditing(false);
			maxPriceField = null;
		}

		if (searchField != null) {
			searchField.setEditing(false);
			searchField = null;
		}

		super.clearEditors();
	}

	/**
	 * Called when a panel or the checkbox is activated; the item's id chooses between option
	 * selection and the digit toggle.
	 */
	public void handleCommand(de.dynetic.gui.Item itemview) {
		if (itemview == null) {
			return;
		}

		selectedId = itemview.getId();

		// Ids from 100 up select an option row. Other ids (222 and the 300 to 600 rows) leave the
		// icons as they are in updateOptionIcons.
		if (selectedId >= showOnlyIdBase || selectedId >= sortByIdBase) {
			updateOptionIcons();
		}

		// Toggling the checkbox switches the keyword field between mode 5 and text mode 0, then
		// relays the screen since the hint may change size.
		if (selectedId == 222) {
			if (! digitsCheckBox.isChecked()) {
				digitsCheckBox.setChecked(true);
				searchField.setInputMode(5);
			} else {
				digitsCheckBox.setChecked(false);
				searchField.setInputMode(0);
			}

			layoutItems();
		}
	}

	/**
	 * Works like a radio group and stores the choice straight into AppConfig. For id 201 the sort
	 * branch runs, index 1 gets the selected icon, defaultSort becomes 1 and rows 0, 2, 3 and 4
	 * get the unselected icon. Ids 100 to 199 take the show-only branch, where an id past 102
	 * matches no index and every show-only icon is unselected. Ids from 205 up match neither
	 * branch and change nothing.
	 */
	private void updateOptionIcons() {
		if (selectedId >= showOnlyIdBase && selectedId < sortByIdBase) {
			for (int i = 0;i < showOnlyLabels.length;i++) {
				if (i == selectedId - showOnlyIdBase) {
					showOnlyIcons[i].setImage(mainApp.selectedIcon);
					de.ixmevo.misc.AppConfig.defaultRange = (short)i;
				} else {
					showOnlyIcons[i].setImage(mainApp.unselectedIcon);
				}
			}
		} else if (selectedId >= sortByIdBase && selectedId < sortByIdBase + sortByLabels.length) {
			for (int i = 0;i < sortByLabels.length;i++) {
				if (i == selectedId - sortByIdBase) {
					sortByIcons[i].setImage(mainApp.selectedIcon);
					de.ixmevo.misc.AppConfig.defaultSort = (short)i;
				} else {
					sortByIcons[i].setImage(mainApp.unselectedIcon);
				}
			}
		}
	}

	/**
	 * The left key depends only on the keyword field, whichever field changed; clear is offered
	 * only when the changed field has text and the caret is past its start.
	 */
	public void onFieldChanged(de.dynetic.gui.InputField field) {
		if (searchField.getText().length() == 0) {
			leftSoftKey.setLabel("");
		} else {
			leftSoftKey.setLabel(cmdSearch);
		}

		if (field.getText().length() > 0 && field.getCaretPosition() > 0) {
			clearEnabled = true;
			rightSoftKey.setLabel(cmdClear);
		} else {
			clearEnabled = false;
			rightSoftKey.setLabel(cmdBack);
		}
	}

	/**
	 * A focused panel whose focused child is an input field gets the key first; if handleKey
	 * consumes it, nothing below runs.
	 */
	public void keyPressed(int key) {
		int gameAction = 0;

		try {
			gameAction = getGameAction(key);
		} catch (Throwable t) {
			// ignore
		}

		de.dynetic.gui.Item focusedView = getFocusedItem();

		if (focusedView != null && focusedView instanceof de.dynetic.gui.Panel) {
			de.dynetic.gui.Item editView = ((de.dynetic.gui.Panel)focusedView).getFocusedChild();

			if (editView != null && editView instanceof de.dynetic.gui.InputField) {
				if (((de.dynetic.gui.InputField)editView).handleKey(key, gameAction)) {
					return;
				}
			}
		}

		if (key == de.ixmevo.misc.AppConfig.keyBack) {
			// While clearEnabled is set, the left soft key acts as clear by re-dispatching
			// clearKey; otherwise it acts as back.
			if (clearEnabled) {
				keyPressed(de.ixmevo.misc.AppConfig.keyClear);
			} else {
				if (resetOnBack) {
					resetDefaults();
				}

				// With nothing on the stack there is no previous screen to pop to, so screen 1 is
				// shown instead.
				if (EbayMain.screenStack.empty()) {
					mainApp.showScreen(1, null);
				} else {
					popScreen();
				}
			}
			return;
		} else if (key == de.ixmevo.misc.AppConfig.keyConfirm) {
			String enteredKeyword = searchField.getText();

			// An empty keyword ignores confirm, so no search can start without one.
			if (enteredKeyword.length() <= 0) {
				return;
			}

			// An item number skips the price and ends-in fields: the keyword goes to screen 23 as
			// both values, with 82 as the mode.
			if (de.ixmevo.misc.AppConfig.isItemNumber(enteredKeyword)) {
				searchArgs[1] = enteredKeyword;
				saveKeyword(enteredKeyword);
				EbayMain.screenStack.push(searchArgs);
				mainApp.showScreen(23, new Object[]{enteredKeyword, enteredKeyword, new Integer(82), null});
				return;
			}

			// price fields
			String enteredValue = minPriceField.getText();

			if (enteredValue.length() > 0) {
				de.ixmevo.misc.AppConfig.minPrice = enteredValue;
			} else {
				de.ixmevo.misc.AppConfig.minPrice = "0";
			}

			enteredValue = maxPriceField.getText();

			if (enteredValue.length() > 0) {
				de.ixmevo.misc.AppConfig.maxPrice = enteredValue;
			} else {
				de.ixmevo.misc.AppConfig.maxPrice = "0";
			}

			enteredValue = endsInField.getText();

			if (enteredValue.length() > 0) {
				de.ixmevo.misc.AppConfig.endsIn = enteredValue;
			} else {
				de.ixmevo.misc.AppConfig.endsIn = "0";
			}

			// A new String is built from the field text before it goes into the argument array.
			searchArgs[1] = new String(searchField.getText());

			resetSearchState();

			// Coming from screen 1, the args are pushed so back returns to this form and mode 82
			// is used; otherwise the top stack entry is popped and the stored searchMode is
			// passed.
			if (lastScreenId == 1) {
				EbayMain.screenStack.push(searchArgs);
				mainApp.showScreen(17, new Object[]{searchField.getText(), searchField.getText(), new Integer(82)});
			} else {
				EbayMain.screenStack.pop();
				mainApp.showScreen(17, new Object[]{searchField.getText(), searchField.getText(), new Integer(searchMode)});
			}
			return;
		} else if (gameAction == Canvas.FIRE) {
			focusedView = getFocusedItem();

			if (focusedView != null) {
				int itemId = focusedView.getId();

				// FIRE on one of the four text-entry rows submits the form just as confirm does.
				if (itemId == 300 || itemId == 400 || itemId == 500 || itemId == 600) {
					keyPressed(de.ixmevo.misc.AppConfig.keyConfirm);
					return;
				}
			}		
		} else if (gameAction == Canvas.DOWN) {
			focusedView = getFocusedItem();

			if (focusedView != null && focusedView.getId() == 600) {
				clearEnabled = false;
				rightSoftKey.setLabel(cmdBack);
			}		
		} else if (gameAction == Canvas.UP) {
			focusedView = getFocusedItem();

			if (focusedView != null && focusedView.getId() == 500) {
				clearEnabled = false;
				rightSoftKey.setLabel(cmdBack);
			}		
		}

		// Every key not handled above, including FIRE on other rows, goes to the base class for
		// navigation and activation.
		super.keyPressed(key);
	}

	/**
	 * Repeats are dropped while an input field has focus, so a held key does not scroll the form
	 * mid-edit.
	 */
	public void keyRepeated(int key) {
		de.dynetic.gui.Item focusedView = getFocusedItem();

		if (focusedView != null && focusedView instanceof de.dynetic.gui.Panel) {
			de.dynetic.gui.Item editView = ((de.dynetic.gui.Panel)focusedView).getFocusedChild();

			if (editView != null && editView instanceof de.dynetic.gui.InputField) {
				return;
			}
		}

		super.keyRepeated(key);
	}

	/**
	 * Releases go to the focused input field so it can finish its own key handling.
	 */
	public void keyReleased(int key) {
		de.dynetic.gui.Item focusedView = getFocusedItem();

		if (focusedView != null && focusedView instanceof de.dynetic.gui.Panel) {
			de.dynetic.gui.Item editView = ((de.dynetic.gui.Panel)focusedView).getFocusedChild();

			if (editView != null && editView instanceof de.dynetic.gui.InputField) {
				((de.dynetic.gui.InputField)editView).handleKeyRelease(key);
				return;
			}
		}

		super.keyReleased(key);
	}

	/**
	 * An open dialog or options menu gets the tap first, and a drag ends without changing the
	 * clear state.
	 */
	public void pointerReleased(int x, int y) {
		if (dialogScreen != null) {
			super.pointerReleased(x, y);
			return;
		}

		if (optionsMenu != null && optionsMenu.isOpen()) {
			super.pointerReleased(x, y);
			return;
		}

		if (isDragging()) {
			return;
		}

		de.dynetic.gui.Item focusedView = getFocusedItem();

		if (focusedView != null) {
			int itemId = focusedView.getId();

			// only rows other than the text-entry rows reset the clear state
			if (itemId != 300 && itemId != 400 && itemId != 500 && itemId != 600) {
				clearEnabled = false;
				rightSoftKey.setLabel(cmdBack);
			}
		}

		super.pointerReleased(x, y);
	}

	/**
	 * Clear is offered whenever the field has any text, unlike onFieldChanged, which also needs
	 * the caret past the start.
	 */
	public void changeFieldCallback(de.dynetic.gui.InputField field) {
		if (field.getText().length() > 0) {
			clearEnabled = true;
			rightSoftKey.setLabel(cmdClear);
		} else {
			clearEnabled = false;
			rightSoftKey.setLabel(cmdBack);
		}
	}

	/**
	 * Only the caret matters here: at position 0 or before there is nothing to clear, so the key
	 * shows back.
	 */
	public void onFieldValidate(de.dynetic.gui.InputField field) {
		if (field == null) {
			return;
		}

		if (field.getCaretPosition() <= 0) {
			clearEnabled = false;
			rightSoftKey.setLabel(cmdBack);
		} else {
			clearEnabled = true;
			rightSoftKey.setLabel(cmdClear);
		}
	}
}
