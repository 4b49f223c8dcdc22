/*
 * Builds an address-editing popup as a plain Dialog from the same popup_direccion layout, using
 * the layout's own confirm and cancel buttons instead of AlertDialog buttons. create(context) does
 * all the work: it checks that the context implements NoticeDialogListener, shows the dialog,
 * binds the fields and prefills them. Confirm writes the fields into direccion and passes this
 * object to the listener, which reads the result through getDireccion.
 */
package teldenia.cliente;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import teldenia.cliente.util.Direccion;

public class PopupDireccionv2Activity {
    
    private EditText distrito;
    private EditText avenida;
    private EditText numero;
    private EditText referencia;
    /**
     * When create gets a null address it replaces it with a new Direccion. Clicks can only arrive
     * after create returns, so the confirm handler always has an object to write into.
     */
    private Direccion direccion;
    private String tipo;
    Dialog dialog = null;
    /**
     * Set by onAttach, which only create calls here; this class is not a fragment, so nothing else
     * calls it.
     */
    NoticeDialogListener mListener;
    
    public PopupDireccionv2Activity(Direccion direccion,String tipo){
        super();
        this.direccion = direccion;
        this.tipo = tipo;
    }
    
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(PopupDireccionv2Activity dialog);
        public void onDialogNegativeClick(PopupDireccionv2Activity dialog);
    }
    
    public void onAttach(Context context) { 
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()+ " must implement NoticeDialogListener");
        }
    }
    
    public void create(Context context) { 
        onAttach(context);
        dialog = new Dialog(context);
        // Translucent theme, no title bar, and cancelable: back or an outside touch closes the
        // dialog without calling either listener method.
        dialog = new Dialog(context, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.popup_direccion);
        dialog.show();
        distrito = (EditText)dialog.findViewById(R.id.distrito_direccion_txt);
        avenida =  (EditText)dialog.findViewById(R.id.avenida_direccion_txt);
        numero = (EditText)dialog.findViewById(R.id.numero_direccion_txt);
        referencia = (EditText)dialog.findViewById(R.id.referencia_direccion_txt);
        Button btn_confirmar = (Button)dialog.findViewById(R.id.confirmar_direccion_btn);
        btn_confirmar.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Fields are written into direccion before the listener runs, so the host can read
                // them through getDireccion inside onDialogPositiveClick; the dialog closes after
                // the callback returns.
                direccion.setAvenida(avenida.getText().toString());
                direccion.setDistrito(distrito.getText().toString());//DISTRITO
                // Empty text stores null; other text is parsed with Integer.parseInt and throws
                // NumberFormatException if it is not an integer.
                direccion.setNumero((!numero.getText().toString().isEmpty()?Integer.parseInt(numero.getText().toString()):null));
                direccion.setReferencia(referencia.getText().toString());
                mListener.onDialogPositiveClick(PopupDireccionv2Activity.this);
                dialog.dismiss();
            }
            
        });
        Button btn_cancelar = (Button)dialog.findViewById(R.id.cancelar_direccion_btn);
        btn_cancelar.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                mListener.onDialogNegativeClick(PopupDireccionv2Activity.this);
                dialog.dismiss();
            }
            
        });
        // Unlike the fragment version, each text getter is checked for null before isEmpty, so a
        // partly filled Direccion prefills without error.
        if (direccion != null){
            distrito.setText(direccion.getDistrito()!=null && !direccion.getDistrito().isEmpty()?direccion.getDistrito():"");//DISTRITO
            avenida.setText(direccion.getAvenida()!=null && !direccion.getAvenida().isEmpty()?direccion.getAvenida():"");
            numero.setText(direccion.getNumero()!=null?direccion.getNumero()+"":"");
            referencia.setText(direccion.getReferencia()!=null && !direccion.getReferencia().isEmpty()?direccion.getReferencia():"");
        }else{
            direccion = new Direccion();
        }
    }

    public Direccion getDireccion() {
        return direccion;
    }
    
    public String getTipo() {
        return tipo;
    }

	/**
	 * Lets the host change tipo after construction; it is only returned, never used inside this
	 * class.
	 */
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
}
