/*
 * Replacement of the de.dynetic GUI toolkit, written for this program from what its screens call.
 */
package de.dynetic.event;

/**
 * Marks a receiver of connection events. The program's HTTP client takes one;
 * failures reach the screens as exceptions, so it has no methods.
 */
public interface ConnectionListener
{
}
