/*
 * Runs one Bluetooth LE session with a measuring device. It binds the BLE service and, after a
 * 1200 ms timer, connects to the address in the static bleaddr; GATT broadcasts are then turned
 * into messages for deviceHandler. Incoming bytes are joined until a newline arrives, and
 * showRoundProcessDialog routes the text by keyword. Checksummed measurement results are shown in
 * a dialog with a share button and answered with Ok or NOK. The update button asks the device for
 * its version and downloads a version list over HTTP; once the user agrees, it downloads the
 * newest matching file and streams it to the device in packets of up to 1000 bytes, followed by
 * write commands. Every write goes through the shared sendDataState gate, which each send closes
 * and which send-completion broadcasts or received data reopen.
 */
package com.FR;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.FR.customdialog.CustomDialog;
import com.jinoux.android.jobluetooth.BluetoothLeService;
import com.jraska.falcon.Falcon;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Connection and send state live in static fields, which outlive a single instance of this
 * activity; onCreate resets the two connection flags, and connect() resets the counters and, when
 * it starts a connection, the send gate.
 */
public class ConnectActivity extends Activity {

    /**
     * Set when a connection attempt starts and cleared on disconnect or failure; connect()
     * disconnects instead of connecting when either this or connectstate is true.
     */
    public static boolean ksconnectstate = false;
    /**
     * Becomes true only when the service broadcasts a successful characteristic read, so it marks
     * a usable link; sendSerial and sendByteSerial write nothing while it is false.
     */
    public static boolean connectstate = false;
    /**
     * Send gate: set after every write and cleared by send-end or send-error broadcasts, by
     * handler message 1 and by any received data. It is volatile because the upload task and the
     * STOP thread spin on it from background threads while the main thread clears it.
     */
    public static volatile boolean sendDataState = false;
    /**
     * Passed as the second argument to the service's connect call.
     */
    public static int timeout = 50;
    /**
     * Counts writes since the last connect(); receivecount sums received bytes over the same span.
     */
    public static int Senddata = 0;
    private static int receivecount = 0;
    private TextView textMsg;
    private TextView txtNameDevice;
    private Button btnLogo;
    private Button BtnBle;
    private LayoutInflater inflater;
    private Dialog mConnection;
    public BluetoothLeService mbluetoothService;
    private ProgressDialog pDialog;
    protected PowerManager.WakeLock mWakeLock;
    int count;
    Timer timer;
    MyTimerTask myTimerTask;
    MyTimerTask sendtimerTask;
    /**
     * Reusable 1024-byte read buffer for downloads; only the first count bytes of each read are
     * copied out.
     */
    byte[] data = new byte[1024];
    /**
     * Holds the whole body of the last download: the version list text in the 'lista' step, the
     * file to upload in the 'Programa' step, and the input hashed for the SHA1 reply.
     */
    byte[] SendBle = new byte[0];
    private Dialog mDialog;
    public static String bleName;
    public static String bleaddr;
    public boolean conectado = false;
    /**
     * Accumulates received characters until a chunk containing a newline completes the message.
     */
    String serial = "";
    /**
     * True once a measurement result has been accepted. While it stays true, further untagged
     * messages are ignored until a COPOVAZIO, SHA1, HISTORICO, CONECTADO? or VERSAO message clears
     * it.
     */
    boolean flag = false;
    /**
     * True while enviaArquivo is streaming to the device; onBackPressed then asks for confirmation
     * before leaving.
     */
    boolean update = false;
    boolean Downloaded = false;

    /**
     * Ids for the legacy showDialog/onCreateDialog pair: 0 is the percentage download bar and 1
     * the byte-offset upload bar.
     */
    public static final int progress_bar_type = 0;
    public static final int progress_bar_update = 1;
    String versaoAtual = "";
    public String equipamento;
    public String versao;
    public int indexArquivo = 0;
    String Prog_url = "https://downloads.example/arquivos/admin/uploads/";
    /**
     * Chooses the branch in DownloadFileFromURL.onPostExecute: 'lista' parses a version list and
     * 'Programa' uploads the downloaded file.
     */
    String ActionUpgrade = "null";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wait_for_results);
        // The wake lock taken here is released in onDestroy, so it spans the activity's whole
        // lifetime.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);   //Keep Screen On
        this.mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        this.mWakeLock.acquire();
        ksconnectstate = false;
        connectstate = false;
        //Chama Textview e Button da Interface
        txtNameDevice = (TextView) findViewById(R.id.txtNameDevice);
        textMsg = (TextView) findViewById(R.id.textMsg);
        btnLogo = (Button) findViewById(R.id.btnLogo);
        BtnBle = (Button) findViewById(R.id.BtnBle);

        //Exibe Mensagem na Interface
        textMsg.setText(getString(R.string.wait_connection));
        txtNameDevice.setText(bleName);
        // init() starts the asynchronous bind and registers the receiver. conecta() then delays
        // the first connect() by 1200 ms, because connect() dereferences mbluetoothService, which
        // is set only in onServiceConnected.
        init();
        conecta();
        colocaLogo();

        BtnBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the version request and the list download together. The reply is stored
                // in versao by showRoundProcessDialog, and the list's onPostExecute reads versao,
                // so the comparison depends on the reply being handled before the download
                // completes.
                sendSerial("splitVERSAOsplit");
                // The first two characters of the device name select the server folder, while
                // colocaLogo uses characters 2 and 3. A name shorter than four characters makes
                // the substring calls here throw.
                equipamento = bleName.substring(0, 2);
                String modulo = bleName.substring(2, 4);
                ActionUpgrade = "lista";
                new DownloadFileFromURL().execute(Prog_url + equipamento + "/lista.txt");
            }
        });
    }

    /**
     * Schedules MyTimerTask after 1200 ms. The task cancels itself and connect() cancels the
     * timer, so it runs once.
     */
    private void conecta() {
        timer = new Timer();
        myTimerTask = new MyTimerTask();
        timer.schedule(myTimerTask, 1200, 1200);
    }

    /**
     * Toggles the link. With neither flag set it starts a connection to bleaddr; otherwise it
     * marks the link down and disconnects. Success is not known on return: it arrives later as the
     * read-success broadcast that sets connectstate.
     */
    private void connect() {
        // Stops the timer so the toggle cannot fire again and disconnect a link that is still
        // coming up.
        myTimerTask.cancel();
        timer.cancel();
        Senddata = 0;
        receivecount = 0;
        if (!connectstate && !ksconnectstate) {
            Log.i("TAG", "conectando");
            ksconnectstate = true;
            sendDataState = false;
            if (bleaddr != null && !bleaddr.equals("")) {
                // The return value is kept in conectado; the link counts as usable only once
                // connectstate is set by the receiver.
                conectado = mbluetoothService.connect(bleaddr, timeout);
            } else {
                Log.i("TAG", "bleaddr" + bleaddr);
                BtnBle.setVisibility(View.INVISIBLE);
            }
        } else {
            Log.i("TAG", "desconectando");
            ksconnectstate = false;
            connectstate = false;
            ConnectProgressBarzt(false);
            mbluetoothService.disconnect(2);
            BtnBle.setVisibility(View.INVISIBLE);
        }
    }

    // Bloqueia as teclas Home e Search enquanto o dialog estiver aberto
    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning true consumes the key; returning false leaves back and every other key to
            // the dialog's default handling.
            if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_SEARCH)
                return true;
            return false;
        }
    };

    /**
     * Mostra o Dialog Resultado com os Dados Recebidos do Tiny
     *
     * @param msg
     */
    public void showRoundProcessDialog(Context mContext, int layout, String msg) {
        // Keywords are tested in this order and the first match wins, so a message containing both
        // VERSAO and UPDATESIM is treated as VERSAO. Any exception in parsing or dialog setup is
        // answered with NOK by the outer catch.
        try {
            // mDialog is null until the first result dialog is created; the inner catch absorbs a
            // dismiss in that state.
            if (msg.contains("COPOVAZIO")) {
                try {
                    mDialog.dismiss();
                } catch (Exception e) {
                    Log.e("LOG - ", "exceção");
                }
                Log.e("LOG - ", "copo vazio");
                flag = false;
            } else if (msg.contains("SHA1")) {
                flag = false;
                Log.e("LOG - ", "sha1");
                MessageDigest sha1 = null;
                try {
                    sha1 = MessageDigest.getInstance("SHA-1");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                if (sha1 != null) {
                    byte[] result = sha1.digest(SendBle);
                    sendSerial("splitSHA1split" + Arrays.toString(result));
                }
            } else if (msg.contains("HISTORICO")) {
                flag = false;
                Log.e("LOG - ", "historico");
            } else if (msg.contains("CONECTADO?")) {
                flag = false;
                Log.e("LOG - ", "conectado?");
                sendSerial("splitCONECTADO?split" + ksconnectstate);
            } else if (msg.contains("VERSAO")) {
                flag = false;
                Log.e("LOG - ", "VERSAO");
                versao = msg;
            } else if (msg.contains("UPDATESIM")) {
                BtnBle.setText(getString(R.string.Update));
                BtnBle.setVisibility(View.VISIBLE);
                Log.e("LOG - ", "VERSAO");
            } else if (msg.contains("UPDATENAO")) {
                BtnBle.setVisibility(View.INVISIBLE);
                Log.e("LOG - ", "VERSAO");
            } else if (flag == false) {
                Log.e("LOG - ", msg);
                String temp[] = msg.split(";");

                // The checksum covers the trimmed text between the first and second 'split'
                // marker; a message without the marker throws here.
                int valorCRC = crc(msg.split("split")[1].trim());
                // A mismatch reaches the else branch and a non-numeric field 11 reaches the outer
                // catch; both reply NOK.
                if (Integer.parseInt(temp[11]) == valorCRC) {
                    mDialog = new AlertDialog.Builder(mContext).create();
                    mDialog.setOnKeyListener(keyListener);
                    mDialog.show();
                    // setContentView runs after show(), replacing the AlertDialog's content with
                    // the given layout.
                    mDialog.setContentView(layout);
                    Button btnShare = (Button) mDialog.findViewById(R.id.btnShare);
                    ImageView imgLogo = (ImageView) mDialog.findViewById(R.id.imgLogo);
                    TextView txtNome1 = (TextView) mDialog.findViewById(R.id.txtNome1);
                    TextView txtToque = (TextView) mDialog.findViewById(R.id.txtToque);
                    TextView txtUm = (TextView) mDialog.findViewById(R.id.txtUm);
                    TextView txtTe = (TextView) mDialog.findViewById(R.id.txtTe);
                    TextView txtPH = (TextView) mDialog.findViewById(R.id.txtPH);
                    TextView txtModel = (TextView) mDialog.findViewById(R.id.txtModel);
                    TextView txtCompany = (TextView) mDialog.findViewById(R.id.txtCompany);
                    TextView txtSerial = (TextView) mDialog.findViewById(R.id.txtSerial);
                    TextView txtDate = (TextView) mDialog.findViewById(R.id.txtDate);
                    TextView txtTime = (TextView) mDialog.findViewById(R.id.txtTime);
                    // Field 1 carries the 'split' marker and may contain '?', and both are
                    // stripped for display; field 10 also carries a marker.
                    txtNome1.setText(temp[1].replace("split", "").replace("?", ""));
                    txtToque.setText(temp[2].replace("?", ""));
                    txtUm.setText(temp[3]);
                    txtTe.setText(temp[4]);
                    txtPH.setText(temp[5]);
                    txtDate.setText(temp[6]);
                    txtTime.setText(temp[7]);
                    txtModel.setText(temp[8]);
                    txtSerial.setText(temp[9]);
                    txtCompany.setText(temp[10].replace("split", ""));
                    // Built once from the displayed texts and captured by the share listener
                    // below.
                    String shareBody = txtNome1.getText() + " " + txtToque.getText() +
                            "\r\nMoisture: " + txtUm.getText() + "\r\nTemperature: " + txtTe.getText() +
                            "\r\nTest Weight: " + txtPH.getText() + "\r\nModel: " + txtModel.getText() +
                            "\r\nCompany: " + txtCompany.getText() + "\r\nSerial Number: " + txtSerial.getText() +
                            "\r\nDate: " + txtDate.getText() + "  Time: " + txtTime.getText();

                    // Acknowledges the accepted result and sets flag, so untagged messages that
                    // follow are ignored.
                    sendSerial("Ok\r\n");
                    flag = true;
                    // Parses the name as colocaLogo does: characters 2 and 3 of the part before
                    // the first '-'. If that part is shorter than four characters, the catch keeps
                    // the whole part, which still matches a case only when it is exactly a
                    // two-letter code.
                    String[] str = bleName.split("-");
                    try {
                        str[0] = str[0].substring(2, 4);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    switch (str[0]) {
                        case "AG":
                            imgLogo.setBackgroundResource(R.drawable.inicial_agco);
                            break;
                        case "BR":
                            imgLogo.setBackgroundResource(R.drawable.inicial_brock);
                            break;
                        case "CA":
                            imgLogo.setBackgroundResource(R.drawable.inicial_case);
                            break;
                        case "CH":
                            imgLogo.setBackgroundResource(R.drawable.inicial_challenger);
                            break;
                        case "CN":
                            imgLogo.setBackgroundResource(R.drawable.inicial_cnh);
                            break;
                        case "FD":
                            imgLogo.setBackgroundResource(R.drawable.inicial_fendt);
                            break;
                        case "GL":
                            imgLogo.setBackgroundResource(R.drawable.inicial_gleaner);
                            break;
                        case "GS":
                            imgLogo.setBackgroundResource(R.drawable.inicial_gsi);
                            break;
                        case "JD":
                            imgLogo.setBackgroundResource(R.drawable.inicial_john_deere);
                            break;
                        case "MF":
                            imgLogo.setBackgroundResource(R.drawable.inicial_massey);
                            break;
                        case "MT":
                            imgLogo.setBackgroundResource(R.drawable.inicial_motomco);
                            break;
                        case "MC":
                            imgLogo.setBackgroundResource(R.drawable.inicial_mtc);
                            break;
                        case "NH":
                            imgLogo.setBackgroundResource(R.drawable.inicial_new_holland);
                            break;
                        case "PI":
                            imgLogo.setBackgroundResource(R.drawable.inicial_pioneer);
                            break;
                        case "SH":
                            imgLogo.setBackgroundResource(R.drawable.inicial_shore);
                            break;
                        case "ST":
                            imgLogo.setBackgroundResource(R.drawable.inicial_steyr);
                            break;
                        case "VT":
                            imgLogo.setBackgroundResource(R.drawable.inicial_valtra);
                            break;
                    }


                    String titleMsg = txtSerial.getText() + " - " + txtDate.getText();
                    btnShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Measuring 999-FR" + " - " + titleMsg);
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                                // The screenshot is inserted into the media store and its URI
                                // attached. The second setType replaces text/plain, so the intent
                                // is matched as an image share while still carrying the subject
                                // and text extras.
                                Bitmap bitmap = Falcon.takeScreenshotBitmap(ConnectActivity.this);
                                String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "999-FR", null);
                                Uri screenshotUri = Uri.parse(path);
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                                sharingIntent.setType("image/png");
                                startActivity(Intent.createChooser(sharingIntent, "999-FR"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else {
                    sendSerial("NOK\r\n");
                    flag = false;
                    Log.e("LOG - ", "else");
                }

            }
        } catch (Exception e) {
            sendSerial("NOK\r\n");
            Log.e("LOG - ", "exceção");
        }

    }

    /**
     * Returns the two's complement of the byte sum modulo 256, so adding the result to the sum
     * gives 0 mod 256. For example, 'AB' sums to 65 + 66 = 131, and 256 - 131 = 125. An empty
     * string, or a sum of exactly 0, returns 0. Bytes come from the platform default charset.
     */
    public int crc(String txt) {
        byte[] data = txt.getBytes();
        int checkSum = 0;
        for (int i = 0; i <= data.length - 1; i++) {
            checkSum += data[i];
            if (checkSum >= 256)
                checkSum -= 256;
        }
        if (checkSum == 0)
            checkSum = 0;
        else
            checkSum = 256 - checkSum;
        return checkSum;
    }


    /**
     * Appends CRLF and writes only when the link is up and no write is pending. Otherwise it shows
     * an alert whose OK button finishes the activity, and nothing is sent. Text over 2048 bytes is
     * refused with an alert.
     */
    private void sendSerial(String msg) {
        boolean bs = false;
        if (connectstate) {
            if (!sendDataState)
                bs = true;
            else {
                String title = getResources().getString(R.string.alertOneButtonTitle);
                showAlertDialog(getString(R.string.SendSerialError), title, null, 0);
            }
        } else {
            String title = getResources().getString(R.string.alertOneButtonTitle);
            showAlertDialog(getString(R.string.Desconectado), title, null, 0);
        }
        if (bs) {
            String sendtext = msg + "\r\n";
            if (!sendtext.equals("")) {
                byte[] by = sendtext.getBytes();
                if (by.length <= 2048) {
                    // Sets the service's packet intervals for short text commands. sendByteSerial
                    // sets slower intervals and also nMaxPacketSize and the no-response counters,
                    // which this method leaves as they are.
                    mbluetoothService.S_SEND_PACKET_INTERVAL = 50;
                    mbluetoothService.DEFAULT_SEND_PACKET_INTERVAL = 20;
                    mbluetoothService.wirte(by);
                    // Closes the gate until a send-end or error broadcast, or received data,
                    // reopens it.
                    sendDataState = true;
                    ConnectActivity.Senddata++;
                } else {
                    String title = getResources().getString(R.string.alertOneButtonTitle);
                    showAlertDialog("SendBuffer > 2048 bytes!", title, null, 0);
                }
            }
        }
    }

    /**
     * Applies the same gating as sendSerial, for file packets. No CRLF is added; the service is
     * switched to 1000 ms intervals, nMaxPacketSize 8 and both no-response counters at 100.
     */
    public void sendByteSerial(byte[] msg) {
        boolean bs = false;
        if (connectstate) {
            if (!sendDataState)
                bs = true;
            else {
                String title = getResources().getString(R.string.alertOneButtonTitle);
                showAlertDialog(getString(R.string.SendSerialError), title, null, 0);
            }
        } else {
            String title = getResources().getString(R.string.alertOneButtonTitle);
            showAlertDialog(getString(R.string.Desconectado), title, null, 0);
        }
        if (bs) {
            if (msg.length <= 2048) {
                mbluetoothService.S_SEND_PACKET_INTERVAL = 1000;
                mbluetoothService.DEFAULT_SEND_PACKET_INTERVAL = 1000;
                mbluetoothService.nNoResponseAllowMaxPacketCount = 100;
                mbluetoothService.nNoResponseAllowMaxPacketCounte = 100;
                mbluetoothService.nMaxPacketSize = 8;
                mbluetoothService.wirte(msg);
                sendDataState = true;
                ConnectActivity.Senddata++;
            } else {
                String title = getResources().getString(R.string.alertOneButtonTitle);
                showAlertDialog("SendBuffer > 2048 bytes!", title, null, 0);
            }
        }
    }

    /**
     * Lists every action that mGattUpdateReceiver tests; an action missing here would never reach
     * it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.jinoux.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.android.jinoux.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.android.jinoux.ble.ACTION_GATT_DATARECEIVED");
        intentFilter.addAction("com.android.jinoux.ble.ACTION_GATT_READCHARACTERISTICSUCCESS");
        intentFilter.addAction("com.android.jinoux.ble.ACTION_GATT_READCHARACTERISTICERROR");
        intentFilter.addAction("com.android.jinoux.ble.ACTION_GATT_HANDLERDATAERROR");
        intentFilter.addAction("com.android.jinoux.ble.ACTION_GATT_SENDDATALENGTHEXCEED");
        intentFilter.addAction("com.android.jinoux.ble.ACTION_GATT_SENDDATAERROR");
        intentFilter.addAction("com.android.jinoux.ble.ACTION_GATT_SENDDATAEND");
        intentFilter.addAction("com.android.jinoux.ble.ACTION_GATT_SENDDATAB355");
        intentFilter.addAction("com.android.jinoux.ble.ACTION_GATT_SENDDATAB358");
        intentFilter.addAction("com.android.jinoux.ble.ACTION_GATT_SENDDATASUCCESS");
        return intentFilter;
    }

    /**
     * Runs on the main thread. Connection and data events are forwarded to deviceHandler, while
     * send outcomes only reopen the send gate.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This is the only place connectstate becomes true; ConnectProgressBarzt(false)
            // switches the status text to the waiting-for-results message.
            if ("com.android.jinoux.ble.ACTION_GATT_READCHARACTERISTICSUCCESS".equals(action)) {
                ConnectProgressBarzt(false);
                connectstate = true;
            } else if ("com.android.jinoux.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
                if (connectstate) {
                    String title = getString(R.string.alertOneButtonTitle);
                    showAlertDialog(getString(R.string.alertDisconnect), title, null, 0);
                } else {
                    deviceHandler.obtainMessage(0).sendToTarget();
                }
            } else if ("com.android.jinoux.ble.ACTION_GATT_DATARECEIVED".equals(action)) {
                byte[] by = intent.getByteArrayExtra("receivedData");
                deviceHandler.obtainMessage(2, 0, 0, by).sendToTarget();
            } else if ("com.android.jinoux.ble.ACTION_GATT_READCHARACTERISTICERROR".equals(action)) {
                if (ksconnectstate)
                    deviceHandler.obtainMessage(0).sendToTarget();
            } else if ("com.android.jinoux.ble.ACTION_GATT_HANDLERDATAERROR".equals(action)) {
                Log.i("TAG", "---------");
                sendDataState = false;
            } else if ("com.android.jinoux.ble.ACTION_GATT_SENDDATALENGTHEXCEED".equals(action)) {
                Log.i("TAG", "send data gatt");
                sendDataState = false;
            } else if ("com.android.jinoux.ble.ACTION_GATT_SENDDATAERROR".equals(action)) {
                Log.i("TAG", "ACTION_GATT_SENDDATAERROR");
                sendDataState = false;
            } else if ("com.android.jinoux.ble.ACTION_GATT_SENDDATAEND".equals(action)) {
                Log.i("TAG", "ACTION_GATT_SENDDATAEND");
                sendDataState = false;
            } else if ("com.android.jinoux.ble.ACTION_GATT_SENDDATAB355".equals(action)) {
            } else if ("com.android.jinoux.ble.ACTION_GATT_SENDDATAB358".equals(action)) {
            } else if ("com.android.jinoux.ble.ACTION_GATT_SENDDATASUCCESS".equals(action)) {
            }
        }
    };

    /**
     * Can be called from any thread: off the main looper it reposts itself with runOnUiThread and
     * returns, which lets the upload task's background sends report errors. The positive button
     * dismisses and finishes the activity; the negative one only dismisses.
     */
    public void showAlertDialog(final String content, final String oneButton, final String twoButton, final int style) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showAlertDialog(content, oneButton, twoButton, style);
                }
            });
            return;
        }
        final CustomDialog.Builder builder = new CustomDialog.Builder(this, style);
        builder.setMessage(content);
        builder.setPositiveButton(oneButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(twoButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Keeps its dialog in mConnection, separate from the result dialog in mDialog, and applies the
     * same Home/Search key blocking.
     */
    public void showRoundProcessConnection(Context mContext, int layout) {
        mConnection = new AlertDialog.Builder(mContext).create();
        mConnection.setOnKeyListener(keyListener);
        mConnection.show();
        mConnection.setContentView(layout);
    }

    /**
     * Only a false argument has an effect, setting the status text; true leaves the screen
     * unchanged.
     */
    public void ConnectProgressBarzt(boolean bo) {
        if (!bo) {
            textMsg.setText(getString(R.string.aguardeResultados));
        }
    }

    /**
     * Created while the activity is constructed, so it runs on the main looper. what = 0 tears
     * down after a failed or lost link, 1 reopens the send gate, and 2 carries received bytes.
     */
    @SuppressLint("HandlerLeak")
    public Handler deviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Clears both flags when an attempt was in progress, so the checks that follow
                    // see the link as down.
                    if (ksconnectstate) {
                        Log.e("TAG", "Falha de conexão");
                        ksconnectstate = false;
                        connectstate = false;
                    }
                    try {
                        if (connectstate) {
                            mbluetoothService.disconnect(2);
                        }
                        // Unregistering and unbinding here make the same calls in onDestroy throw,
                        // which its try block absorbs; an exception here skips the alert.
                        ConnectActivity.this.unregisterReceiver(mGattUpdateReceiver);
                        ConnectActivity.this.unbindService(mServiceConnection);
                        final String title = getString(R.string.alertOneButtonTitle);
                        showAlertDialog(getString(R.string.alertDisconnect), title, null, 0);
                    } catch (Exception e) {
                        Log.e("TAG", "Erro disconnect");
                    }
                    break;
                case 1:
                    sendDataState = false;
                    break;
                case 2:
                    byte[] by = (byte[]) msg.obj;
                    String seSeriais = "";
                    // Each byte becomes one char by a plain cast, so reassembly is one character
                    // per byte; a negative byte becomes a char in the U+FF80 range.
                    for (byte val : by) {
                        seSeriais += (char) val;
                    }
                    // Chunks are joined in serial until one contains '\n'; the whole buffer,
                    // terminator included, is then passed to showRoundProcessDialog and cleared.
                    // For example, chunks 'ab' and 'c\r\n' give 'abc\r\n'.
                    if (!seSeriais.contains("\n")) {
                        serial = serial + seSeriais;
                    } else {
                        serial = serial + seSeriais;
                        showRoundProcessDialog(ConnectActivity.this, R.layout.activity_result, serial);
                        serial = "";
                    }
                    // Any received data also reopens the send gate, so a device reply counts as
                    // completion of the previous write.
                    sendDataState = false;

                    ConnectActivity.receivecount += by.length;
                    break;
            }
        }
    };

    /**
     * bindService is asynchronous; mbluetoothService stays null until onServiceConnected, so
     * anything that uses the service must run after that callback.
     */
    @SuppressLint("InlinedApi")
    private void init() {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        Log.i("TAG", "gattServiceIntent");
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service runs in this process, so the binder is cast to its LocalBinder to reach
            // the instance. A failed initialize() is only logged, and connection attempts still go
            // ahead.
            mbluetoothService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            boolean ba = mbluetoothService.initialize();
            if (!ba) {
                Log.i("TAG", "Unable to initialize Bluetooth");
            } else {
                Log.i("TAG", "initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection to the service is lost, not on unbindService.
            mbluetoothService = null;
        }
    };

    /**
     * Releases the wake lock taken in onCreate and drops a live link before unregistering; the try
     * covers the case where handler message 0 has already unregistered and unbound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWakeLock.release();
        if (connectstate) {
            mbluetoothService.disconnect(2);
        }
        try {
            this.unregisterReceiver(mGattUpdateReceiver);
            this.unbindService(mServiceConnection);
        } catch (Exception e) {
            Log.e("TAG", "Erro disconnect");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Maps characters 2 and 3 of the name's first '-' part to an index from 0 to 16, then to a
     * drawable for btnLogo. For example, a first part 'xxJD' gives 'JD' and index 8. An unknown
     * code gives -1, which matches no case and leaves the background unchanged.
     */
    public void colocaLogo() {
        /*
         * AG 00 – AGCO
         * BR 01 – Brock
         * CA 02 – Case
         * CH 03 – Challenger
         * CN 04 – CNH
         * FD 05 – Fendt
         * GL 06 – Gleaner
         * GS 07 – GSI
         * JD 08 – John Deere
         * MF 09 – Massey Ferguson
         * MT 10
         * MC 11 – MTC
         * NH 12 – New Holland
         * PI 13 – Pioneer
         * SH 14 – Shore
         * ST 15 – Steyr
         * VT 16 – Valtra
         */
        int logo = 0;
        String[] str = bleName.split("-");
        try {
            // A first part shorter than four characters throws, and the catch keeps the whole
            // part, so a name beginning 'JD-' still matches 'JD'.
            str[0] = str[0].substring(2, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (str[0]) {
            case "AG":
                logo = 0;
                break;
            case "BR":
                logo = 1;
                break;
            case "CA":
                logo = 2;
                break;
            case "CH":
                logo = 3;
                break;
            case "CN":
                logo = 4;
                break;
            case "FD":
                logo = 5;
                break;
            case "GL":
                logo = 6;
                break;
            case "GS":
                logo = 7;
                break;
            case "JD":
                logo = 8;
                break;
            case "MF":
                logo = 9;
                break;
            case "MT":
                logo = 10;
                break;
            case "MC":
                logo = 11;
                break;
            case "NH":
                logo = 12;
                break;
            case "PI":
                logo = 13;
                break;
            case "SH":
                logo = 14;
                break;
            case "ST":
                logo = 15;
                break;
            case "VT":
                logo = 16;
                break;
            default:
                logo = -1;
                break;
        }

        switch (logo) {
            case 0:
                btnLogo.setBackgroundResource(R.drawable.inicial_agco);
                break;
            case 1:
                btnLogo.setBackgroundResource(R.drawable.inicial_brock);
                break;
            case 2:
                btnLogo.setBackgroundResource(R.drawable.inicial_case);
                break;
            case 3:
                btnLogo.setBackgroundResource(R.drawable.inicial_challenger);
                break;
            case 4:
                btnLogo.setBackgroundResource(R.drawable.inicial_cnh);
                break;
            case 5:
                btnLogo.setBackgroundResource(R.drawable.inicial_fendt);
                break;
            case 6:
                btnLogo.setBackgroundResource(R.drawable.inicial_gleaner);
                break;
            case 7:
                btnLogo.setBackgroundResource(R.drawable.inicial_gsi);
                break;
            case 8:
                btnLogo.setBackgroundResource(R.drawable.inicial_john_deere);
                break;
            case 9:
                btnLogo.setBackgroundResource(R.drawable.inicial_massey);
                break;
            case 10:
                btnLogo.setBackgroundResource(R.drawable.inicial_motomco);
                break;
            case 11:
                btnLogo.setBackgroundResource(R.drawable.inicial_mtc);
                break;
            case 12:
                btnLogo.setBackgroundResource(R.drawable.inicial_new_holland);
                break;
            case 13:
                btnLogo.setBackgroundResource(R.drawable.inicial_pioneer);
                break;
            case 14:
                btnLogo.setBackgroundResource(R.drawable.inicial_shore);
                break;
            case 15:
                btnLogo.setBackgroundResource(R.drawable.inicial_steyr);
                break;
            case 16:
                btnLogo.setBackgroundResource(R.drawable.inicial_valtra);
                break;
        }
    }

    final Context context = this;
    /**
     * Answers the update confirmation built in DownloadFileFromURL.onPostExecute.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Yes: downloads the chosen entry from the equipment's folder, and the
                    // 'Programa' branch of onPostExecute then uploads it.
                    ActionUpgrade = "Programa";
                    String ProgUrl = Prog_url + equipamento + "/" + versaoAtual;
                    new DownloadFileFromURL().execute(ProgUrl);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // No: clears the download state, zeroes the buffered bytes and tells the
                    // device to stop. The STOP send runs on its own thread because it spins until
                    // the send gate clears, and the gate is cleared on the main thread.
                    Downloaded = false;
                    versaoAtual = "";
                    BtnBle.setVisibility(View.INVISIBLE);
                    Arrays.fill(SendBle, (byte) 0);
                    new Thread(new Runnable() {
                        public void run() {
                            while (sendDataState) ;
                            sendSerial("splitSTOPsplit");
                        }
                    }).start();
                    break;

            }
        }
    };
    /**
     * Confirms leaving during an upload: yes finishes the activity and no keeps it.
     */
    DialogInterface.OnClickListener dialogClickListenerOnBackPressed = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;

            }
        }
    };

    /**
     * While update is set, back asks for confirmation instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (update == true) {
            AlertDialog.Builder alertSair = new AlertDialog.Builder(context);
            alertSair.setTitle(getString(R.string.Warning));
            alertSair.setCancelable(false);
            alertSair.setNegativeButton(getString(R.string.NÃO), dialogClickListenerOnBackPressed);
            alertSair.setPositiveButton(getString(R.string.SIM), dialogClickListenerOnBackPressed);
            alertSair.setMessage(getString(R.string.CancelarAtualização));
            alertSair.show();
        } else {
            update = false;
            super.onBackPressed();
        }

    }

    /**
     * Showing Dialog
     */

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called by the legacy showDialog for ids 0 and 1. The download bar's maximum is 100 for
        // percentages, while the upload bar's maximum is SendBle.length so it can take byte
        // offsets.
        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.aguarde));
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(true);
                pDialog.setTitle(getString(R.string.Updating));
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.show();
                return pDialog;
            case progress_bar_update:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.aguarde));
                pDialog.setIndeterminate(false);
                pDialog.setMax(SendBle.length);
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setTitle(getString(R.string.Updating));
                pDialog.setCancelable(true);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    /**
     * Downloads one URL into SendBle on a background thread, shows progress in dialog 0, and then
     * acts on ActionUpgrade. Runs that overlap would share SendBle and data.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        /**
         * Returns a new array holding a followed by the first cont bytes of b. For example, a of
         * length 3 and cont 2 give length 5.
         */
        public byte[] combine(byte[] a, byte[] b, int cont) {
            int length = a.length + cont;
            byte[] result = new byte[length];
            System.arraycopy(a, 0, result, 0, a.length);
            System.arraycopy(b, 0, result, a.length, cont);
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(progress_bar_type);
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getContentLength returns -1 when the size is unknown; the buffer size then falls
                // back to 1024 and no progress is published.
                int lenghtOfFile = conection.getContentLength();
                InputStream input1 = new BufferedInputStream(conection.getInputStream(), Math.max(lenghtOfFile, 1024));
                long total = 0;
                // Starts from an empty array so the result holds only this download.
                SendBle = new byte[0];
                Arrays.fill(data, (byte) 0);
                while ((count = input1.read(data)) != -1) {
                    total += count;
                    // publicar o progresso do download
                    if (lenghtOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    SendBle = combine(SendBle, data, count);
                }
                input1.close();
                // onPostExecute reads Downloaded; any exception during the connection or read
                // leaves it false.
                Downloaded = true;
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                Downloaded = false;
            }
            return null;
        }

        /**
         * Atualizando as Barras de progresso
         *
         * @param progress progresso do download em porcentagem, em progress[0]
         */
        protected void onProgressUpdate(String... progress) {
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * Runs on the main thread after the download, closes dialog 0 and branches on
         * ActionUpgrade; every exception in the parsing below is caught and only printed.
         */
        @Override
        protected void onPostExecute(String file_url) {
            dismissDialog(progress_bar_type);
            try {
                if (ActionUpgrade.equals("lista")) {
                    if (Downloaded) {
                        // The list is split on the platform line separator, '\n' on Android; each
                        // entry is a dotted name whose first three fields must equal the device's.
                        String StrLista = new String(SendBle, "UTF-8");
                        String ListaSoftwares[] = StrLista.split(System.getProperty("line.separator"));
                        // temp[2] is the device version, the third piece of the VERSAO message.
                        // Dots become '@' before splitting because split takes a regular
                        // expression, in which '.' matches any character.
                        String temp[] = versao.split("split");
                        String VSplit[] = temp[2].replace(".", "@").split("@");
                        String loadLista = "";
                        for (int x = 0; x < ListaSoftwares.length; x++) {
                            String[] spt = ListaSoftwares[x].replace(".", "@").split("@");
                            // Keeps the entries whose first three fields match and joins them with
                            // ';'. With no match, loadLista stays empty, splitting it yields one
                            // empty string, and versaoAtual becomes "", which triggers the error
                            // alert.
                            if (spt[0].equals(VSplit[0]) && spt[1].equals(VSplit[1]) && spt[2].equals(VSplit[2])) {
                                loadLista = loadLista + ListaSoftwares[x] + ";";
                            }
                        }
                        versaoAtual = "";
                        ListaSoftwares = loadLista.split(";");
                        // Sorts numerically by the fourth field, then the fifth, so the last
                        // element is the newest. For example, '1.2.3.4.9' sorts before '1.2.3.5.0'
                        // because 4 < 5.
                        Arrays.sort(ListaSoftwares, new Comparator<String>() {
                            @Override
                            public int compare(String a, String b) {
                                String[] va = a.replace(".", "@").split("@");
                                String[] vb = b.replace(".", "@").split("@");
                                int c = Integer.compare(Integer.parseInt(va[3]), Integer.parseInt(vb[3]));
                                return c != 0 ? c : Integer.compare(Integer.parseInt(va[4]), Integer.parseInt(vb[4]));
                            }
                        });
                        versaoAtual = ListaSoftwares[ListaSoftwares.length - 1];
                        // CASO NAO HAJA VERSAO COM A ATUAL
                        if (versaoAtual.equals("")) {
                            showAlertDialog(getString(R.string.ErrorSN), "", "null", 0);
                        } else {
                            String progTiny[] = VSplit;
                            String progSite[] = versaoAtual.replace(".", "@").split("@");
                            // Offers an update only when the list's fourth field is greater than
                            // the device's, or equal with a greater fifth field; otherwise it
                            // reports the device as up to date. For example, device 1.2.3.5.0
                            // against list entry 1.2.3.5.2 gives 5 = 5 and 2 > 0, so the
                            // confirmation appears.
                            if (Integer.parseInt(progSite[3]) < Integer.parseInt(progTiny[3])) {
                                showAlertDialog(getString(R.string.atualizado), "OK", null, 0);
                            } else if (Integer.parseInt(progSite[3]) <= Integer.parseInt(progTiny[3])) {
                                if (Integer.parseInt(progSite[4]) <= Integer.parseInt(progTiny[4])) {
                                    showAlertDialog(getString(R.string.atualizado), "OK", null, 0);
                                } else {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                    alert.setTitle(getString(R.string.Warning));
                                    alert.setCancelable(false);
                                    alert.setNegativeButton(getString(R.string.NÃO), dialogClickListener);
                                    alert.setPositiveButton(getString(R.string.SIM), dialogClickListener);
                                    // The offered name is shown without its last four characters.
                                    alert.setMessage(getString(R.string.Versão) + " " + temp[2] + System.getProperty("line.separator") +
                                            getString(R.string.IraAtualizar) + " " + versaoAtual.substring(0, versaoAtual.length() - 4) + System.getProperty("line.separator") + " " +
                                            getString(R.string.temcerteza) + System.getProperty("line.separator") +
                                            getString(R.string.TempodeEspera));
                                    alert.show();
                                }
                            } else {
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setTitle(getString(R.string.Warning));
                                alert.setNegativeButton(getString(R.string.NÃO), dialogClickListener);
                                alert.setPositiveButton(getString(R.string.SIM), dialogClickListener);
                                alert.setCancelable(false);
                                alert.setMessage(getString(R.string.Versão) + " " + temp[2] + System.getProperty("line.separator") +
                                        getString(R.string.IraAtualizar) + " " + versaoAtual.substring(0, versaoAtual.length() - 4) + System.getProperty("line.separator") + " " +
                                        getString(R.string.temcerteza) + System.getProperty("line.separator") +
                                        getString(R.string.TempodeEspera));
                                alert.show();
                            }
                        }
                    } else {
                        showAlertDialog(getString(R.string.errolista), "OK", "null", 0);
                    }
                } else if (ActionUpgrade.equals("Programa")) {
                    if (Downloaded) {
                        // AsyncTask varargs need objects, so the bytes are boxed one by one into a
                        // Byte array.
                        Byte[] send = new Byte[SendBle.length];
                        for (int x = 0; x <= SendBle.length - 1; x++) {
                            send[x] = SendBle[x];
                        }
                        new enviaArquivo().execute(send);
                    } else {
                        showAlertDialog(getString(R.string.erroSoftware), "OK", "null", 0);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }
    /**
     * Streams the boxed bytes to the device on a background thread, shows byte offsets in dialog
     * 1, then sends the write and finish commands.
     */
    class enviaArquivo extends AsyncTask<Byte, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ConnectActivity.this.showDialog(progress_bar_update);
        }

        /**
         * Envia o arquivo ao equipamento em pacotes de 1000 bytes e depois os comandos de gravação
         */
        @Override
        protected String doInBackground(Byte... params) {
            // Splits the file into tamanho / 1000 full packets plus one remainder packet. For
            // example, 2500 bytes give two packets of 1000 and a final one of 500. With exactly
            // 2000 bytes, count reaches the length after two packets and no remainder is sent. An
            // empty file sends only the commands.
            int tamanho = params.length;
            int pacotes = tamanho / 1000;
            int pacotesEnviados = 0;
            int y;
            int z = 0;
            int count = 0;
            // Set here and cleared at the end, so onBackPressed asks before leaving mid-upload.
            update = true;
            while (count < params.length) {
                // A round proceeds only while the gate is open; otherwise the loop spins until a
                // broadcast or reply clears sendDataState.
                if (!sendDataState) {
                    if (pacotesEnviados < pacotes) {
                        byte[] tempsend = new byte[1000];
                        y = 0;
                        while (y < tempsend.length) {
                            tempsend[y] = params[z];
                            z++;
                            y++;
                        }
                        count += tempsend.length;
                        // Progress is the byte offset z, matching the dialog maximum of
                        // SendBle.length.
                        publishProgress("" + (z));
                        while (sendDataState) ;
                        for (y = 0; y < 8000; y++)
                            ;
                        sendByteSerial(tempsend);
                    } else {
                        // The remainder packet takes every byte from z to the end and publishes
                        // progress once per byte.
                        byte[] tempsend = new byte[params.length - z];
                        y = 0;
                        while (z <= params.length - 1) {
                            tempsend[y] = params[z];
                            publishProgress(z + "");
                            z++;
                            y++;
                        }
                        count += tempsend.length;
                        while (sendDataState) ;
                        for (y = 0; y < 8000; y++)
                            ;
                        sendByteSerial(tempsend);
                    }
                    pacotesEnviados++;
                }

            }
            while (sendDataState) ;
            // Five GRAVA commands and then ATUALIZADO are each sent after the previous write has
            // cleared the gate; if the link is down, sendSerial shows an alert and sends nothing.
            sendSerial("splitGRAVAsplit");
            while (sendDataState) ;
            sendSerial("splitGRAVAsplit");
            while (sendDataState) ;
            sendSerial("splitGRAVAsplit");
            while (sendDataState) ;
            sendSerial("splitGRAVAsplit");
            while (sendDataState) ;
            sendSerial("splitGRAVAsplit");
            while (sendDataState) ;
            sendSerial("splitATUALIZADOsplit");
            update = false;

            return null;
        }

        /**
         * Atualização da Barra de progresso
         *
         * @param params quantidade de bytes enviados, em params[0]
         */

        protected void onProgressUpdate(String... params) {
            // Runs on the main thread with the byte offset published by doInBackground.
            pDialog.setProgress(Integer.parseInt(params[0]));
        }

        /**
         * Depois do envio do Software
         *
         * @param params
         */
        @Override
        protected void onPostExecute(String params) {
            // Hides the update button and closes the upload progress dialog.
            BtnBle.setVisibility(View.INVISIBLE);
            dismissDialog(progress_bar_update);
        }
    }


    /**
     * Tarefa que inicia a conexão com o equipamento
     */

    public class MyTimerTask extends TimerTask {
        /**
         * Runs on the Timer thread, so the work is posted to the main thread, where connect()
         * touches views and the service; cancelling the task makes it run once.
         */
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    myTimerTask.cancel();
                    connect();
                }
            });
        }
    }
}
