/*
 * Declares a class with only a public no-argument constructor and no fields or methods.
 */
package teldenia.cliente.util;

public class DownloadHelper {

    public DownloadHelper() {
    }


}
