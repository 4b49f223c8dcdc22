/*
 * Lets a signed-in customer review a taxi trip, pick a destination, get a price quote and place
 * the request, either at once or booked for later. The trip arrives as an intent extra, and its
 * first sub-trip is read and changed throughout. Picking a destination first registers the trip
 * with the server if it has no code yet (registrarCarrera), then registers the sub-trip
 * (registrarSubCarrera). The quote that comes back is stored in presupuesto and drawn by
 * pintarDatosCarrera. pedirTaxi runs validar and sends the sub-trip again with pedirTaxiWS chained
 * after it. The fields carrera, presupuesto, modo_pago, fe_reserva, corporite and procesDialog are
 * shared by the UI callbacks and by every AsyncTask callback.
 */
package teldenia.cliente;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.gson.Gson;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Carrera;
import teldenia.cliente.util.CorporIte;
import teldenia.cliente.util.Direccion;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.Directorio;
import teldenia.cliente.util.LatLon;
import teldenia.cliente.util.Presupuesto;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.util.SubCarrera;
import teldenia.cliente.views.NumberPicker;
import teldenia.cliente.ws.CarreraWS;
import teldenia.cliente.ws.CorporWS;
import teldenia.cliente.ws.DireccionWS;

/**
 * Implements the date and time picker callbacks itself, so the same instance can be handed to new
 * dialogs and reattached to dialogs restored after the activity is recreated.
 */
public class PresupuestoMapActivity extends ActionBarActivity
        implements com.fourmob.datetimepicker.date.DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    private static final String TAG = "PresupuestoMapActivity";
    /**
     * Intent extra key for the Serializable Carrera this screen works on; every later step calls
     * carrera.getSubCarrera(1), so the extra must be present.
     */
    public static final String PARAM_CARRERA = "carrera";
    /**
     * Optional intent extra key for a Presupuesto already obtained, so the price can be shown
     * without another server call.
     */
    public static final String PARAM_PRESUPUESTO = "presupuesto";
    /**
     * Request code for BuscarActivity, checked in onActivityResult to pick out the destination
     * search result.
     */
    private static final int BUSCAR_REQUEST_CODE = 100;

    private TextView mensaje_lbl;
    private EditText dir_origen_txt;
    private EditText num_origen_txt;
    private EditText insertar_destino_txt;
    private EditText mensaje_taxista_txt;
    private TextView date_reserva_txt;
    private TextView time_reserva_txt;
    private CheckBox reserva_chk;
    private CheckBox propina_chk;
    private NumberPicker propina_pck;
    private EditText motivo_txt;
    private TextView precio_lbl;
    private Spinner modo_pago_spinner;
    /**
     * Payment mode sent to the server: 1 for "Efectivo", 2 for "Prepago", 3 for "Corporativo", as
     * set by the spinner listener from the item label.
     */
    private int modo_pago = 1;//por defecto efectivo
    private Carrera carrera;
    /**
     * Current quote; null until the server returns one, and set back to null when the destination
     * is removed.
     */
    private Presupuesto presupuesto;
    private EditText Vale_txt;
    /**
     * One progress dialog shared by all server calls; each call replaces it and its onPostExecute
     * dismisses whichever dialog the field holds at that moment.
     */
    private ProgressDialog procesDialog;
    /**
     * Booking date and time; null means the taxi is wanted now, and pedirTaxiWS sends its epoch
     * milliseconds or null.
     */
    private Calendar fe_reserva;
    private AlertDialog dialogo_direccion_favorita;

    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";

    /**
     * Corporate item returned by obtenerPopupCorpor, kept only when its code is 5; while it is
     * non-null the voucher field is shown and checked.
     */
    private CorporIte corporite=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.presupuesto);

        // The screen is built only when the session manager reports state 2; any other state sends
        // the user back to the launcher.
        if (((ApplicationPT) getApplicationContext()).getSesion_manager()
                .getEstado() == SesionManager.ESTADO_AUTENTICADA) {


            // Both extras are optional to read, but the rest of onCreate calls carrera without a
            // null check.
            if (getIntent().hasExtra(PARAM_CARRERA))
                carrera = (Carrera) getIntent().getExtras().getSerializable(PARAM_CARRERA);

            if (getIntent().hasExtra(PARAM_PRESUPUESTO)) {
                presupuesto = (Presupuesto) getIntent().getExtras().getSerializable(PARAM_PRESUPUESTO);
            }

            mensaje_lbl=(TextView) findViewById(R.id.mensaje_lbl);
            dir_origen_txt = (EditText) findViewById(R.id.dir_origen_txt);
            num_origen_txt = (EditText) findViewById(R.id.num_origen_txt);
            mensaje_taxista_txt = (EditText) findViewById(R.id.mensaje_taxista_txt);
            date_reserva_txt = (TextView) findViewById(R.id.date_reserva_txt);
            time_reserva_txt = (TextView) findViewById(R.id.time_reserva_txt);
            reserva_chk = (CheckBox) findViewById(R.id.reserva_chk);
            propina_chk = (CheckBox) findViewById(R.id.propina_chk);
            propina_pck = (NumberPicker) findViewById(R.id.propina_pck);
            motivo_txt = (EditText) findViewById(R.id.motivo_txt);
            Vale_txt=(EditText) findViewById(R.id.Vale_txt);
            insertar_destino_txt = (EditText) findViewById(R.id.insertar_destino_txt);
            precio_lbl = (TextView) findViewById(R.id.precio_lbl);
            modo_pago_spinner = (Spinner)findViewById(R.id.modo_pago_spinner);

            // Returning true consumes the Enter key, so the message for the driver never gets a
            // line break from the keyboard.
            mensaje_taxista_txt.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_ENTER){
                        return true;
                    }
                    return false;
                }
            });

            // Matches on the item's text, so these labels must match the strings spliner puts in
            // the adapter exactly. Each branch sets modo_pago, toggles the reason and voucher
            // fields and shows the price that fits the mode.
            modo_pago_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                    Log.i(TAG,"Cambio modo de pago: "+parent.getItemAtPosition(position).toString());
                    if(parent.getItemAtPosition(position).toString().equals("Efectivo")){
                        modo_pago=1;
                        findViewById(R.id.motivo_layout).setVisibility(View.GONE);
                        findViewById(R.id.Vale_Layout).setVisibility(View.GONE);
                        if(presupuesto!=null)
                        {
                            // "#.00" always prints two decimals, so a price of 12.5 shows as "S/.
                            // 12.50".
                            DecimalFormat df=new DecimalFormat("#.00");
                            precio_lbl.setText("S/. "+df.format(presupuesto.getPrecio()));

                        }
                    }else if(parent.getItemAtPosition(position).toString().equals("Prepago")){
                        modo_pago=2;
                        findViewById(R.id.motivo_layout).setVisibility(View.GONE);
                        findViewById(R.id.Vale_Layout).setVisibility(View.GONE);
                        if(presupuesto!=null)
                        {
                            DecimalFormat df=new DecimalFormat("#.00");
                            // The prepaid price is the quote minus its discount; for example a
                            // price of 20 with a discount of 3 shows "S/. 17.00".
                            precio_lbl.setText("S/. "+df.format(
                                    presupuesto.getPrecio()-presupuesto.getDescuento()));

                        }
                    }else if(parent.getItemAtPosition(position).toString().equals("Corporativo")){
                        modo_pago=3;
                        findViewById(R.id.motivo_layout).setVisibility(View.VISIBLE);
                        if(corporite==null) {
                            findViewById(R.id.Vale_Layout).setVisibility(View.GONE);
                        }else{
                            findViewById(R.id.Vale_Layout).setVisibility(View.VISIBLE);
                        }

                        if(presupuesto!=null)
                        {
                            DecimalFormat df=new DecimalFormat("#.00");
                            // The corporate mode shows its own price from the quote, getVa_precor,
                            // not the standard price.
                            precio_lbl.setText("S/. "+df.format(presupuesto.getVa_precor()));
                        }
                    }


                }
                @Override public void onNothingSelected(AdapterView<?> parent){

                }
            });


            // Gives the pickers only their starting values; each dialog is built once here and
            // reused on every tap.
            final Calendar calendar = Calendar.getInstance();
            final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);

            final TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), false, false);


            date_reserva_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When a booking time exists, its date is written back into the label before
                    // the picker opens.
                    if (fe_reserva != null) {
                        setDate(fe_reserva.get(Calendar.YEAR),
                                fe_reserva.get(Calendar.MONTH),
                                fe_reserva.get(Calendar.DAY_OF_MONTH));
                    }
                    datePickerDialog.setVibrate(true);
                    datePickerDialog.setCloseOnSingleTapDay(false);
                    datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
                }
            });

            time_reserva_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fe_reserva != null) {
                        setTime(fe_reserva.get(Calendar.HOUR_OF_DAY),
                                fe_reserva.get(Calendar.MINUTE));
                        // Starts the clock at the stored booking time, not at the time this
                        // activity was created.
                        timePickerDialog.setStartTime(fe_reserva.get(Calendar.HOUR_OF_DAY), fe_reserva.get(Calendar.MINUTE));
                    }
                    timePickerDialog.setVibrate(true);
                    timePickerDialog.setCloseOnSingleTapMinute(false);
                    timePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);
                }
            });

            // Opens the address search; the chosen Direccion comes back through onActivityResult
            // under BUSCAR_REQUEST_CODE.
            findViewById(R.id.insertar_destino_txt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(PresupuestoMapActivity.this, BuscarActivity.class);
                    startActivityForResult(i, BUSCAR_REQUEST_CODE);

                    // Enables the payment selector as soon as the search starts, before any
                    // address has come back.
                    modo_pago_spinner.setEnabled(true);
                }
            });

            // Removes the destination from sub-trip 1 and drops the quote, so the redraw hides the
            // price and the remove icon.
            findViewById(R.id.eliminar_destino).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    carrera.getSubCarrera(1).setDir_des(null);
                    carrera.getSubCarrera(1).setDirfav_des(null);
                    carrera.getSubCarrera(1).setLatlng_des(null);

                    presupuesto = null;

                    pintarDatosCarrera();

                    modo_pago_spinner.setEnabled(false);
                }
            });


            // After recreation the fragment manager restores the shown picker dialogs, but their
            // listeners are not saved state, so this instance is attached to them again.
            if (savedInstanceState != null) {
                DatePickerDialog dpd = (DatePickerDialog) getSupportFragmentManager().findFragmentByTag(
                        DATEPICKER_TAG);
                if (dpd != null) {
                    dpd.setOnDateSetListener(this);
                }
                TimePickerDialog tpd = (TimePickerDialog) getSupportFragmentManager().findFragmentByTag(
                        TIMEPICKER_TAG);
                if (tpd != null) {
                    tpd.setOnTimeSetListener(this);
                }
            }

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);



            // The order matters: pintarDatosCarrera fills the destination field that
            // validardestino then reads, and spliner needs presupuesto to decide on the prepaid
            // option.
            pintarDatosCarrera();
            spliner();
            validardestino();
        }else{
            Log.i(TAG, "No hay datos en sesion.");
            Log.i(TAG, "Se volera al launcher");

            // Clears the back stack so the user cannot return to this screen without a session.
            Intent intent = new Intent(this, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
            finish();
        }
    }
    /**
     * Turns off the payment selector while the destination field is blank, because the
     * mode-dependent prices need a quote.
     */
    public void validardestino()
    {
        if(insertar_destino_txt.getText().toString()==null || insertar_destino_txt.getText().toString().trim().isEmpty() ){
            modo_pago_spinner.setEnabled(false);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it flips the checkbox itself, so the
     * checkbox state and the tip panel always change together.
     */
    public void onPropinaClick(View view)
    {
        propina_chk.setChecked(!propina_chk.isChecked());
        show_propina(propina_chk.isChecked());
    }

    /**
     * Turning booking on sets a default time 90 minutes from now and fills both labels; turning it
     * off sets fe_reserva to null, so the request is sent as immediate.
     */
    public void onReservaClick(View view)
    {
        reserva_chk.setChecked(!reserva_chk.isChecked());

        if(reserva_chk.isChecked())
        {
            // For example, when pressed at 14:10 the default booking is 15:40 on the same day, or
            // the next day if adding the minutes passes midnight.
            fe_reserva = Calendar.getInstance();
            fe_reserva.add(Calendar.MINUTE,90);

            setDate(fe_reserva.get(Calendar.YEAR),
                    fe_reserva.get(Calendar.MONTH),
                    fe_reserva.get(Calendar.DAY_OF_MONTH));
            setTime(fe_reserva.get(Calendar.HOUR_OF_DAY),
                    fe_reserva.get(Calendar.MINUTE));
        }else{
            fe_reserva=null;
        }

        show_reserva(reserva_chk.isChecked());
    }
    /**
     * Picking a date opens the time picker at once by clicking the time label, so a booking always
     * goes through both steps.
     */
    @Override
    public void onDateSet(com.fourmob.datetimepicker.date.DatePickerDialog datePickerDialog, int year, int month, int day) {
        setDate(year, month, day);
        time_reserva_txt.callOnClick();
    }

    /**
     * Fills the date label, padding single digits (day 5 becomes "05"), then rebuilds fe_reserva
     * with the new date and the hour and minute it already held. clear() first sets seconds and
     * milliseconds to zero.
     */
    public void setDate(int year, int month, int day) {
        date_reserva_txt.setText(year + "/" + ((month+1<10)?("0"+(month+1)):(month+1)) + "/" + ((day<10)?"0"+day:day));
        int hour = fe_reserva.get(Calendar.HOUR_OF_DAY);
        int minute = fe_reserva.get(Calendar.MINUTE);
        fe_reserva.clear();
        fe_reserva.set(year, month, day, hour, minute);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        setTime(hourOfDay, minute);
    }

    /**
     * Shows a 12-hour clock: hour 0 becomes "12:05 am" and hour 13 becomes "1:05 pm". It then
     * rebuilds fe_reserva from the stored date and the new 24-hour time.
     */
    public void setTime(int hourOfDay, int minute) {
        String ampm = "am";
        int hour = hourOfDay;
        if (hourOfDay >= 12){
            hour -= 12;
            ampm = "pm";
        }
        time_reserva_txt.setText((hour == 0 ? 12 : hour) + ":" + (minute<10 ? "0"+minute : minute) + " " + ampm);
        int year = fe_reserva.get(Calendar.YEAR);
        int month = fe_reserva.get(Calendar.MONTH);
        int day = fe_reserva.get(Calendar.DAY_OF_MONTH);
        fe_reserva.clear();
        fe_reserva.set(year, month, day, hourOfDay, minute);

    }

    /**
     * Redraws the origin, the destination and the price from carrera and presupuesto. It is called
     * after every quote, after the destination is removed and after a favourite address is saved.
     */
    private void pintarDatosCarrera() {
        SubCarrera sub = carrera.getSubCarrera(1);
        if (sub.getDir_ini() != null) {
            dir_origen_txt.setText((sub.getDir_ini().getAvenida() != null ? sub.getDir_ini().getAvenida() : ""));
            num_origen_txt.setText((sub.getDir_ini().getNumero() != null ? "" + sub.getDir_ini().getNumero() : ""));
        }

        Log.d(TAG, "Direccion destino: "+sub.getDir_des());

        // Comprobar Destino
        if (sub.getDir_des() != null) {
            Log.d(TAG, "Direccion destino favorita: "+sub.getDir_des().getFavorita());
            String s = "";
            if (sub.getDir_des().getFavorita() != null) {
                Log.d(TAG, "Nombre de favorita: "+sub.getDir_des().getFavorita().getNombre());
                // A favourite destination shows its name when the name is not blank, otherwise its
                // stored address.
                s = (sub.getDir_des().getFavorita().getNombre() != null && !sub.getDir_des().getFavorita().getNombre().trim().isEmpty() ? sub.getDir_des().getFavorita().getNombre() : sub.getDir_des().getFavorita().getDireccion());
            } else {
                // Without a favourite, the avenue is shown, or the reference when the avenue is
                // null.
                s = (sub.getDir_des().getAvenida() != null ? sub.getDir_des().getAvenida() :
                        "" + sub.getDir_des().getReferencia());
            }
            //pintamos direccion destino
            ((EditText) findViewById(R.id.insertar_destino_txt)).setText(s);
            findViewById(R.id.eliminar_destino).setVisibility(View.VISIBLE);
        } else {
            ((EditText) findViewById(R.id.insertar_destino_txt)).setText("");
            findViewById(R.id.eliminar_destino).setVisibility(View.GONE);
        }

        // Both price views are hidden first, so a null quote shows neither the price nor the
        // no-fare notice.
        findViewById(R.id.sin_tarifa_lbl).setVisibility(View.GONE);
        findViewById(R.id.tarifa_layout).setVisibility(View.GONE);

        // si se pudo obtener el presupuesto
        if (presupuesto != null) {



            // A price of zero or less counts as no fare, and the no-fare label is shown in place
            // of the price.
            if (presupuesto.getPrecio() > 0) {
                findViewById(R.id.tarifa_layout).setVisibility(View.VISIBLE);
                DecimalFormat df=new DecimalFormat("#.00");
                precio_lbl.setText("S/. " + df.format(presupuesto.getPrecio()));

                // Solo si la carrera ya fue registrada
                if (carrera.getCo_carrer() != null) {
                    insertarCorpor();
                    obtenerPopupCorpor();
                }

                // corporite still holds what an earlier lookup left; the obtenerPopupCorpor call
                // just started changes it only later, in its onPostExecute.
                if(corporite==null) {
                    findViewById(R.id.Vale_Layout).setVisibility(View.GONE);
                }else{

                    if(modo_pago==1){
                        findViewById(R.id.Vale_Layout).setVisibility(View.GONE);
                    }else{
                        findViewById(R.id.Vale_Layout).setVisibility(View.VISIBLE);
                    }

                }
            } else {
                Log.d(TAG, "El presupuesto traido es invalido");
                findViewById(R.id.sin_tarifa_lbl).setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Builds the payment options: cash always, corporate when the person has a corporate code
     * above zero, and prepaid when the quote allows credit.
     */
    public void spliner(){
        List<String> tipopago = new ArrayList<String>();
        tipopago.add("Efectivo");
        if(((ApplicationPT) getApplicationContext()).getSesion_manager()
                .getSesion().getUsuario().getPersona().getCo_corpor()!=null &&
                ((ApplicationPT) getApplicationContext()).getSesion_manager()
                .getSesion().getUsuario().getPersona().getCo_corpor()>0){

            tipopago.add("Corporativo");
        }
        if(presupuesto!=null && presupuesto.getIl_credit()){

            tipopago.add("Prepago");
        }

        // With only cash on offer, the selector, the reason and the voucher fields are all hidden,
        // and modo_pago goes back to 1, even after a mode that an earlier quote offered.
        if(tipopago.size()>1){

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                    this, R.layout.spinner_item, tipopago);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            modo_pago_spinner.setAdapter(dataAdapter);
            findViewById(R.id.tipo_pago_layout).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.tipo_pago_layout).setVisibility(View.GONE);
            findViewById(R.id.motivo_layout).setVisibility(View.GONE);
            findViewById(R.id.Vale_Layout).setVisibility(View.GONE);
            modo_pago = 1;
        }


    }






    private void show_propina(boolean show)
    {
        if(show){
            findViewById(R.id.propina_content).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.propina_content).setVisibility(View.GONE);
        }
    }

    /**
     * Showing the booking panel also opens the date picker, starting the date then time sequence.
     */
    private void show_reserva(boolean show)
    {
        if(show){
            findViewById(R.id.reserva_content).setVisibility(View.VISIBLE);
            date_reserva_txt.callOnClick();
        }else{
            findViewById(R.id.reserva_content).setVisibility(View.GONE);
        }
    }

    /**
     * The toolbar's home arrow acts like Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }

        // Every other item is also reported as handled.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful search that returned a "direccion" extra.
        if (requestCode == BUSCAR_REQUEST_CODE && resultCode == RESULT_OK && data.getExtras().containsKey("direccion")) {
            Direccion dir = (Direccion) data.getExtras().getSerializable("direccion");
            carrera.getSubCarrera(1).setDir_des(dir);
            carrera.getSubCarrera(1).setLatlng_des(dir.getLatlon());
            // The favourite code is set for favourite addresses; a plain address clears any
            // earlier favourite code on the sub-trip.
            if (dir.getFavorita() != null)
                carrera.getSubCarrera(1).setDirfav_des(dir.getFavorita().getCodigo());
            else
                carrera.getSubCarrera(1).setDirfav_des(null);
            // A trip the server already knows only needs its sub-trip sent again for a new quote;
            // otherwise the trip is registered first, and that call chains to registrarSubCarrera.
            // The false flag means quote only, no request.
            if (carrera.getCo_carrer() != null) {
                registrarSubCarrera(false);
            } else {
                registrarCarrera(false);
            }
        }
    }

    /**
     * Sends the request only after validar passes. An unregistered trip goes through
     * registrarCarrera(true), which chains to registrarSubCarrera(true) and then pedirTaxiWS.
     */
    public void pedirTaxi(View view) {
        Log.d(TAG, "Modo de pago: " + modo_pago);

        if (validar()) {
            if (carrera.getCo_carrer() != null) {
                //Si es corporativo...
                if(corporite!=null){
                    corporite.setVa_corite(Vale_txt.getText().toString());
                    insertarPersonaCarrera();
                    insertarDatosCorite();
                    registrarSubCarrera(true);
                }else{
                    registrarSubCarrera(true);
                    insertarPersonaCarrera();
                }


            } else {
                registrarCarrera(true);
            }
        }
    }

    /**
     * Checks run in order and the first failure shows a toast and returns false: booking too soon,
     * then a missing corporate reason, then the voucher rules when corporite is set.
     */
    private boolean validar() {
        boolean valido = false;
        // 5400000 ms is 90 minutes, measured from the moment of submitting, not from when the
        // booking was chosen.
        if(fe_reserva!=null && (fe_reserva.getTimeInMillis()-(new Date()).getTime())<5400000){
            Toast.makeText(this, "La fecha de reserva debe ser a más de 90 minutos", Toast.LENGTH_LONG).show();
        }else if(modo_pago==3 && (motivo_txt.getText().toString()==null ||
                motivo_txt.getText().toString().trim().isEmpty())){
            Toast.makeText(this, "Se debe rellenar el motivo", Toast.LENGTH_LONG).show();
        }else{
            if(corporite!=null) {
                if (modo_pago == 3 && (Vale_txt.getText().toString() == null ||
                        Vale_txt.getText().toString().trim().isEmpty())) {

                    Toast.makeText(this, "Se debe rellenar el vale", Toast.LENGTH_LONG).show();
                    return valido;
                }
                // A voucher of 1 to 5 characters is rejected, for example "123"; an empty one
                // passes outside the corporate mode, and 6 or more characters always pass.
                if(Vale_txt.getText().toString().length()>0 && Vale_txt.getText().toString().length()<6)
                {
                    Toast.makeText(this, "vale debe ser de 6 digitos " +
                            "Ej. 000123", Toast.LENGTH_LONG).show();
                    return valido;
                }
            }
            valido=true;
        }

        return valido;
    }

    /**
     * Creates the trip on the server and stores the returned code in carrera, then continues with
     * registrarSubCarrera carrying the same pedir_taxi flag; for a request it also registers the
     * person on the trip, as pedirTaxi does for a trip already registered.
     */
    private void registrarCarrera(final boolean pedir_taxi) {
        procesDialog = ProgressDialog.show(this, "", "Espere unos segundos.RC..", true, false);

        new AsyncTask<Carrera, Object, Integer>() {
            protected Integer doInBackground(Carrera... params) {
                Integer co_carrer=null;
                try {
                    co_carrer = CarreraWS.registrarCarrera(((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getCo_sesion(),
                            0.0, 0.0, Integer.parseInt(getResources().getString(R.string.ti_solici)));
                } catch (Exception ex) {
                    Log.e(TAG, "Error registrando carrera", ex);
                    // Any exception becomes -1, and onPostExecute treats it as a connection error,
                    // like null or zero.
                    co_carrer = -1;
                }
                return co_carrer;
            }

            protected void onPostExecute(Integer result) {
                procesDialog.dismiss();
                if (result != null && result > 0) {
                    carrera.setCo_carrer(result);
                    registrarSubCarrera(pedir_taxi);
                    if (pedir_taxi) {
                        insertarPersonaCarrera();
                    }
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.mensaje_error_conexion, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }.execute(new Carrera[0]);
    }

    /**
     * Sends sub-trip 1 with its coordinates, address texts, favourite codes and the person's
     * corporate code, and reads back a quote. It then either draws the quote (pedir_taxi false) or
     * goes on to place the request (pedir_taxi true).
     */
    public void registrarSubCarrera(final boolean pedir_taxi) {
        procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);

        new AsyncTask<Integer, Integer, ResponseWS>() {
            @Override
            protected ResponseWS doInBackground(Integer... params) {

                SubCarrera s_car = carrera.getSubCarrera(1);
                // Destination values are sent as null when no destination is set. Address texts
                // are the avenue, a space and the number, for example "A 12", or "A " with a
                // trailing space when the number is null.
                return CarreraWS.registrarSubCarreraPresupuestoCorpor(
                        carrera.getCo_carrer(), s_car.getOrden(),
                        s_car.getLatlng_ini().getLatitud(), s_car.getLatlng_ini().getLongitud(),
                        (s_car.getLatlng_des() != null ? s_car.getLatlng_des().getLatitud() : null),
                        (s_car.getLatlng_des() != null ? s_car.getLatlng_des().getLongitud() : null),
                        (s_car.getDir_ini() == null ? null : s_car.getDir_ini().getAvenida() + " " + (s_car.getDir_ini().getNumero() == null ? "" : s_car.getDir_ini().getNumero())),
                        (s_car.getDir_des() == null ? null : s_car.getDir_des().getAvenida() + " " + (s_car.getDir_des().getNumero() == null ? "" : s_car.getDir_des().getNumero())),
                        s_car.getDirfav_ini(), s_car.getDirfav_des(),
                        (s_car.getDir_ini() == null ? null : s_car.getDir_ini().getReferencia()),
                        (s_car.getDir_des() != null ? s_car.getDir_des().getReferencia() : null),
                        ((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_corpor());
            }

            @Override
            protected void onPostExecute(ResponseWS res) {
                try {
                    if (procesDialog != null) {
                        procesDialog.dismiss();
                    }

                    // Both 200 and 204 count as success, but the body must then be a JSON object
                    // whose "estado" is "OK" and whose "respuesta" string holds the quote.
                    if (res.getResponse_code() == HttpURLConnection.HTTP_OK || res.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT) {
                        if (res.getResponse() != null) {
                            JSONObject j_res = new JSONObject("" + res.getResponse());
                            if (j_res.getString("estado").equals("OK")) {
                                // Replaces the stored quote with the new one before drawing or
                                // requesting, so the price the user saw is the one just computed
                                // by the server.
                                presupuesto = new Gson().fromJson(j_res.getString("respuesta"), Presupuesto.class);
                                if (pedir_taxi) {
                                    pedirTaxiWS();
                                } else {
                                    pintarDatosCarrera();
                                    spliner();
                                }
                            } else {

                                mostrarMensaje(j_res.getString("mensaje"), true);
                            }
                        } else {
                            mostrarMensaje(getResources().getString(R.string.mensaje_error_app), true);
                        }
                    } else {
                        Log.e(TAG, "No se ha podido obtener el precio");
                        mostrarMensaje(getResources().getString(R.string.mensaje_error_conexion), true);
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "ERROR: " + ex);
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Places the request for the registered trip and sends the user to the next screen according
     * to the server's answer.
     */
    public void pedirTaxiWS() {
        procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);


        new AsyncTask<Carrera, Integer, ResponseWS>() {
            @Override
            protected ResponseWS doInBackground(Carrera... params) {
                // Sends the booking as epoch milliseconds or null, the tip only when its checkbox
                // is ticked, and the driver message only when it is not empty.
                return CarreraWS.pedirTaxi(carrera.getCo_carrer(), modo_pago,
                        (fe_reserva != null ? fe_reserva.getTime().getTime() : null),
                        1, motivo_txt.getText().toString().trim(),(propina_chk.isChecked()?propina_pck.getValue():null)
                        , (!mensaje_taxista_txt.getText().toString().isEmpty() ?
                            mensaje_taxista_txt.getText().toString() : null));
            }

            @Override
            protected void onPostExecute(ResponseWS res) {
                Log.i(TAG, "pedirTaxi res : " + res);

                try {
                    if (procesDialog != null) {
                        procesDialog.dismiss();
                    }

                    if (res.getResponse_code() == HttpURLConnection.HTTP_OK || res.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT) {

                        if (res.getResponse() != null && !((String) res.getResponse()).isEmpty()) {
                            JSONObject jo = new JSONObject("" + res.getResponse());

                            Log.d(TAG, "Il_taxsel: " + jo.getBoolean("il_taxsel"));
                            Log.d(TAG, "co_intent: " + jo.getInt("co_intent"));

                            // With no taxi selected and no booking, the user goes on to choose a
                            // taxi in TaxisActivity, carrying the trip, the attempt code and the
                            // payment mode.
                            if (!jo.getBoolean("il_taxsel") && fe_reserva==null) {
                                carrera.setEstado_carrera(2);

                                Intent intent = new Intent(PresupuestoMapActivity.this, TaxisActivity.class);
                                intent.putExtra("carrer", carrera);
                                intent.putExtra("co_reinte", jo.getInt("co_intent"));
                                intent.putExtra("tipo_pago", modo_pago);
                                startActivity(intent);
                            } else {
                                Log.d(TAG, "Hay taxista un asignado");
                                ((ApplicationPT) getApplicationContext()).getCarrera_manager().resetCarreraNueva();
                                ((ApplicationPT) getApplicationContext()).getCarrera_manager().setNumero_carreras_activas(
                                        ((ApplicationPT) getApplicationContext()).getCarrera_manager().getNumero_carreras_activas() + 1);

                                Intent intent = new Intent(PresupuestoMapActivity.this, CarrerasActivity.class);
                                intent.putExtra("tipo", 1);
                                // Clears the task so Back from the trips list does not return to
                                // this screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                }
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            Toast.makeText(PresupuestoMapActivity.this, getResources().getString(R.string.mensaje_error_app), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(PresupuestoMapActivity.this, getResources().getString(R.string.mensaje_error_conexion), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "Error: " + ex);
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Asks for a name and a directory type, then saves the origin (inicio true) or the destination
     * of sub-trip 1 as a favourite address.
     */
    public void mostrarPopupAgendarDireccion(boolean inicio) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        final boolean il_inicio = inicio;
        final View dialog_layout = inflater.inflate(R.layout.popup_agendar_direccion, null);

        final Spinner spin = (Spinner) dialog_layout.findViewById(R.id.tipo_spinner);
        final ImageView icon_tipo_direccion = (ImageView) dialog_layout.findViewById(R.id.icon_tipo_direccion);


        List<String> list_tipos = new ArrayList<String>();
        // The spinner lists the directory in its own order, so a spinner position is also an index
        // into getL_directorio().
        for (Directorio dr : ((ApplicationPT) getApplicationContext()).getSesion_manager().getL_directorio()) {
            list_tipos.add(dr.getNombre());
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list_tipos);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spin.setAdapter(dataAdapter);

        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "Id seleccionado: "+position);
                // Looks up the type's image through its attachment id and shows it as the icon.
                int id_arcadj_tipo= ((ApplicationPT) getApplicationContext()).getSesion_manager().getL_directorio().get(position).getId_arcadj();
                icon_tipo_direccion.setImageBitmap(((ApplicationPT) getApplicationContext()).getBitmap_repository().obtenerBitMapByIdArcadj(id_arcadj_tipo));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        builder.setView(dialog_layout)
            .setPositiveButton("Agendar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // With a blank name the button closes the dialog and nothing is saved.
                    if (!((EditText) dialog_layout.findViewById(R.id.nombre_direccion_txt)).getText().toString().isEmpty()) {
                        String tipo = spin.getSelectedItem().toString();
                        Log.i(TAG,"Se guardara el tipo de direccion: "+tipo);
                        int tipo_dirfav = 0;
                        // Maps the chosen name back to its directory code by the first equal name;
                        // tipo_dirfav stays 0 when none matches.
                        for (Directorio dr : ((ApplicationPT) getApplicationContext()).getSesion_manager().getL_directorio()) {
                            if (dr.getNombre().equals(tipo)) {
                                tipo_dirfav = dr.getCodigo();
                                break;
                            }
                        }

                        if (il_inicio) {
                            registrarDireccionFavorita(((EditText) dialog_layout.findViewById(R.id.nombre_direccion_txt)).getText().toString(),
                                    carrera.getSubCarrera(1).getDir_ini(), carrera.getSubCarrera(1).getLatlng_ini(), tipo_dirfav);
                        } else {
                            registrarDireccionFavorita(((EditText) dialog_layout.findViewById(R.id.nombre_direccion_txt)).getText().toString(),
                                    carrera.getSubCarrera(1).getDir_des(), carrera.getSubCarrera(1).getLatlng_des(), tipo_dirfav);
                        }
                    }
                }
            })
            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        dialogo_direccion_favorita = builder.create();
        dialogo_direccion_favorita.show();

        dialogo_direccion_favorita.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((EditText) findViewById(R.id.nombre_direccion_txt)).requestFocus();
            }
        });
    }

    /**
     * Passes its inputs through the AsyncTask's Object varargs in a fixed order: user code, name,
     * address, coordinates, type. doInBackground reads them back by index, so both sides must keep
     * that order.
     */
    private void registrarDireccionFavorita(final String nombre, final Direccion dir, final LatLon ll, final int tipo_dirfav) {
        procesDialog = ProgressDialog.show(this, null, "Espere unos segundos...", true, false);
        new AsyncTask<Object, Object, DireccionFavorita>() {

            @Override
            protected DireccionFavorita doInBackground(Object... params) {
                // The user code is turned into a String and parsed back into an int.
                int co_usuari = Integer.parseInt("" + params[0]);
                String direccion_nombre = "" + params[1];
                Direccion dir_param;
                if (params[2] != null) {
                    dir_param = (Direccion) params[2];
                } else {
                    dir_param = null;
                }
                LatLon ll_param = (LatLon) params[3];
                int tipo_dirfav = Integer.parseInt("" + params[4]);

                String direccion_resumen = null;
                String referencia = null;
                if (dir_param != null) {
                    // The summary joins avenue and number with a comma, for example avenue "A" and
                    // number 12 give "A, 12"; a null part is left out.
                    direccion_resumen = (dir_param.getAvenida() != null ? dir_param.getAvenida() : "") +
                            (dir_param.getNumero() != null ? ", " + dir_param.getNumero() : "");
                    referencia = dir_param.getReferencia();
                }

                return DireccionWS.registrarDireccion(co_usuari, direccion_resumen, direccion_nombre, ll_param.getLatitud(),
                        ll_param.getLongitud(), tipo_dirfav, referencia);
            }

            protected void onPostExecute(DireccionFavorita result) {
                procesDialog.dismiss();
                if (result != null) {
                    ((ApplicationPT) getApplicationContext()).getSesion_manager().getL_direcciones_favoritas().add(result);
                    dialogo_direccion_favorita.dismiss();

                    Toast toast = Toast.makeText(getApplicationContext(), "Se guardo la dirección.", Toast.LENGTH_LONG);
                    toast.show();

                    pintarDatosCarrera();
                } else {
                    Log.e(TAG, "No se ha podido guardar la direccion ");
                    Toast toast = Toast.makeText(getApplicationContext(), "Al parecer hay un problema, por favor intentelo nuevamente", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }.execute(((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(), nombre, dir, ll, tipo_dirfav);
    }

    /**
     * Only shows a long toast; the boton_reintentar flag is accepted but not used.
     */
    public void mostrarMensaje(String mensaje, boolean boton_reintentar) {

        Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
    }

    /**
     * onStop, onStart, onDestroy and onSaveInstanceState only log and call the parent; no state of
     * this screen is saved to the Bundle.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG,"onstop: ");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG,"onStart()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "ondestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG,"onSaveInstanceState() ");
        super.onSaveInstanceState(outState);
    }






    /**
     * Asks the server for the corporate item of the registered trip and keeps it in corporite,
     * which later controls the voucher field in pintarDatosCarrera, validar and pedirTaxi.
     */
    public void obtenerPopupCorpor() {

        new AsyncTask<Integer, Object, ResponseWS>() {

            @Override
            protected ResponseWS doInBackground(Integer... params) {

            return CorporWS.obtenerPopupCorpor(params[0]
            );
            }


            @Override
            protected void onPostExecute(ResponseWS res) {

                if (procesDialog != null) {

                }
                if (res.getResponse_code() == HttpURLConnection.HTTP_OK || res.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT) {
                    if(res.getResponse() != null){
                        Log.i(TAG,"Se pudo obtener el corite: ");

                        CorporIte corite= (CorporIte) res.getResponse();
                        // Only an item with code 5 is kept; any other code, an empty body or a
                        // failed call sets corporite to null.
                        if(corite.getCo_corite()==5){
                            corporite= corite;
                            Log.i(TAG,"Se pudo corporite: "+corporite.getCo_corite());
                        }else{
                            corporite= null;
                            Log.i(TAG,"corporite diferente de 5: "+corite.getCo_corite());
                        }

                        Log.i(TAG,"Se pudo corporite: "+corite.getCo_corite());

                    }else{
                        corporite= null;
                    }
                }else{
                    corporite= null;
                }
                // The answer can come after the mode was picked, so the voucher field follows it.
                findViewById(R.id.Vale_Layout).setVisibility(corporite != null && modo_pago == 3 ? View.VISIBLE : View.GONE);

            }




        }.execute(carrera.getCo_carrer());
    }

    /**
     * Sends the trip code, the corporate item code and the voucher value. pedirTaxi copies the
     * voucher into corporite before calling this, and this is called only while corporite is set.
     */
    public void insertarDatosCorite() {
        new AsyncTask<Integer, String, ResponseWS>() {
            @Override
            protected ResponseWS doInBackground(Integer... params) {
                return CorporWS.insertarDatosCorite(params[0], params[1],
                        corporite.getVa_corite());
            }

            @Override
            protected void onPostExecute(ResponseWS res) {
                try {
                    // A status other than 200 or 204 is ignored silently here, unlike
                    // insertarCorpor and insertarPersonaCarrera.
                    if (res.getResponse_code() == HttpURLConnection.HTTP_OK || res.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT) {
                        if(res.getResponse() != null){
                            Log.i(TAG,"se inserto corites: "+res.getResponse());
                        }else{
                            mostrarMensaje(getResources().getString(R.string.mensaje_error_app), true);
                        }
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "ERROR: " + ex);
                    ex.printStackTrace();
                }
            }
        }.execute(carrera.getCo_carrer(), corporite.getCo_corite());
    }




    /**
     * Links the registered trip to the person's corporate code; it runs each time a valid quote is
     * drawn for a registered trip.
     */
    public void insertarCorpor() {
        new AsyncTask<Integer, String, ResponseWS>() {
            @Override
            protected ResponseWS doInBackground(Integer... params) {
                return CarreraWS.insertarCorpor(carrera.getCo_carrer(),
                        ((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_corpor());
            }

            @Override
            protected void onPostExecute(ResponseWS res) {
                try {
                    if (res.getResponse_code() == HttpURLConnection.HTTP_OK || res.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT) {
                        if(res.getResponse() != null){
                            Log.i(TAG,"se insertarCorpor: "+res.getResponse());
                        }else{
                            mostrarMensaje(getResources().getString(R.string.mensaje_error_app), true);
                        }
                    }else{
                        mostrarMensaje(getResources().getString(R.string.mensaje_error_conexion), true);
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "ERROR: " + ex);
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Registers the session's person on the trip with user code, trip code, person code, name and
     * phone; it runs on every request.
     */
    public void insertarPersonaCarrera() {
        new AsyncTask<Integer, String, ResponseWS>() {
            @Override
            protected ResponseWS doInBackground(Integer... params) {

                String nombre_codificado="";
                try {
                    // URL-encodes the person's name as UTF-8 before it is sent; if encoding fails,
                    // an empty name is sent.
                    nombre_codificado = URLEncoder.encode(((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getNo_nombre(), "UTF-8");
                } catch (UnsupportedEncodingException ex) {

                    Logger.getLogger(PresupuestoMapActivity.class.getName()).log(Level.SEVERE, null, ex);
                }


                return CarreraWS.insertarPersonaCarrera(((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(), carrera.getCo_carrer(), 1,
                        ((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person(),nombre_codificado, ((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getNu_telefo());

            }

            @Override
            protected void onPostExecute(ResponseWS res) {
                try {
                    if (res.getResponse_code() == HttpURLConnection.HTTP_OK || res.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT) {
                        if(res.getResponse() != null){
                            Log.i(TAG,"se insertarCorpor: "+res.getResponse());
                        }else{
                            mostrarMensaje(getResources().getString(R.string.mensaje_error_app), true);
                        }
                    }else{
                        mostrarMensaje(getResources().getString(R.string.mensaje_error_conexion), true);
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "ERROR: " + ex);
                    ex.printStackTrace();
                }
            }
        }.execute();
    }
}
