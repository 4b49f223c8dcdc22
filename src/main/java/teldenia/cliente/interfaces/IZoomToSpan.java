package teldenia.cliente.interfaces;

public interface IZoomToSpan
{
    /** zoom extremes markers */
    public void doZoomToSpan();
}
