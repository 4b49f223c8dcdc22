package teldenia.cliente.interfaces;

public interface IMenuLateral
{

    /**
     * Se encarga de Cerrar el Drawer Menu Lateral
     */
    public void cerrarMenu();
}
