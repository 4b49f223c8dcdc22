/*
 * Declares one no-argument callback, mostrarNumeroAvisos, for implementers.
 */
package teldenia.cliente.interfaces;

public interface IListenerAviso
{
    public void mostrarNumeroAvisos();
}
