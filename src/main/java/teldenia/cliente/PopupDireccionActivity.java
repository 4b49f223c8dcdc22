/*
 * A dialog fragment that edits a Direccion through four text fields. The host activity must
 * implement NoticeDialogListener, which onAttach checks. Aceptar copies the fields into the
 * address, creating one if none was given, and hands it to onDialogPositiveClick; Cancelar calls
 * onDialogNegativeClick. The address and tipo are written to the saved-state bundle so they come
 * back when the system rebuilds the fragment through its no-arg constructor.
 */
package teldenia.cliente;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import teldenia.cliente.util.Direccion;

public class PopupDireccionActivity extends DialogFragment{
    
    private EditText distrito;
    private EditText avenida;
    private EditText numero;
    private EditText referencia;
    /**
     * Edited in place: Aceptar writes into the same object passed to the constructor, so the
     * caller's Direccion changes as well.
     */
    private Direccion direccion;
    private String tipo;
    
    /**
     * Set in onAttach, so it is ready before either dialog button can be pressed.
     */
    NoticeDialogListener mListener;
    
    /**
     * The system uses this constructor when it recreates the fragment; the values then come from
     * onCreate's saved state.
     */
    public PopupDireccionActivity(){}
    
    public PopupDireccionActivity(Direccion direccion,String tipo){
        super();
        this.direccion = direccion;
        this.tipo = tipo;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system through the no-arg constructor: the address and tipo come back
        if (savedInstanceState != null) {
            direccion = (Direccion) savedInstanceState.getSerializable("direccion");
            tipo = savedInstanceState.getString("tipo");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("direccion", direccion);
        outState.putString("tipo", tipo);
    }

    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog, Direccion direccion);
        public void onDialogNegativeClick(DialogFragment dialog);
    }
    
    /**
     * A host that does not implement the interface fails here with a ClassCastException that names
     * the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()+ " must implement NoticeDialogListener");
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater(); 
        View dialog = inflater.inflate(R.layout.popup_direccion, null);
        distrito = (EditText)dialog.findViewById(R.id.distrito_direccion_txt);
        avenida = (EditText)dialog.findViewById(R.id.avenida_direccion_txt);
        numero = (EditText)dialog.findViewById(R.id.numero_direccion_txt);
        referencia = (EditText)dialog.findViewById(R.id.referencia_direccion_txt);
        // Prefills the fields from the given address; the number is an Integer, shown as its
        // decimal text or left empty when null.
        if (direccion != null){
            distrito.setText(!direccion.getDistrito().isEmpty()?direccion.getDistrito():"");//DISTRITO
            avenida.setText(!direccion.getAvenida().isEmpty()?direccion.getAvenida():"");
            numero.setText(direccion.getNumero()!=null?direccion.getNumero()+"":"");
            referencia.setText(!direccion.getReferencia().isEmpty()?direccion.getReferencia():"");
        }

        builder.setView(dialog)
        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Created with no address: the fields make a new one
                if (direccion == null) direccion = new Direccion();
                direccion.setAvenida(avenida.getText().toString());
                direccion.setDistrito(distrito.getText().toString());//DISTRITO
                // Empty text stores null; any other text goes through Integer.parseInt, which
                // throws NumberFormatException for non-integer input such as 12a.
                direccion.setNumero((!numero.getText().toString().isEmpty()?Integer.parseInt(numero.getText().toString()):null));
                direccion.setReferencia(referencia.getText().toString());
                // The listener gets both this fragment and the filled address.
                mListener.onDialogPositiveClick(PopupDireccionActivity.this,direccion);
                
            }})
        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mListener.onDialogNegativeClick(PopupDireccionActivity.this);
            }});
        Dialog dialogo = builder.create();
        // Semi-transparent black background
        Drawable d = new ColorDrawable(Color.BLACK);
        // An alpha of 130 out of 255 gives a background about 51% opaque.
        d.setAlpha(130);
        dialogo.getWindow().setBackgroundDrawable(d);
        return dialogo;
    }
    /**
     * tipo is only stored and returned here for the host.
     */
    public String getTipo() {
        return tipo;
    }
}
