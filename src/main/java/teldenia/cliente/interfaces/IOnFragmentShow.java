/*
 * Declares one no-argument callback, onShow, for implementers to provide.
 */
package teldenia.cliente.interfaces;

public interface IOnFragmentShow
{
    public void onShow();
}
