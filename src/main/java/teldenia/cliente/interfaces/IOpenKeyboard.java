/*
 * Declares one no-argument callback, openKeyboard, for implementers to provide.
 */
package teldenia.cliente.interfaces;

public interface IOpenKeyboard
{
    public void openKeyboard();
}
