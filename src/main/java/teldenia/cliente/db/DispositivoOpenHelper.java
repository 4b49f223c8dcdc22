/*
 * Declares an empty class with no fields, constructors or methods.
 */
package teldenia.cliente.db;

public class DispositivoOpenHelper
{
}
