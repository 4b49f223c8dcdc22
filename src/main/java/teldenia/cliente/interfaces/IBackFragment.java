package teldenia.cliente.interfaces;

public interface IBackFragment
{
    /** Return true to indicate that the Fragment wants to override the press of back to Activity */
    public boolean onBackPressed();
}
