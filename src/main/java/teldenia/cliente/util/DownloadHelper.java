package teldenia.cliente.util;

/**
 * Has no state or behavior; the constructor only exists to allow instances.
 */
public class DownloadHelper {

    public DownloadHelper() {
    }


}
