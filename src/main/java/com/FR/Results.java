/*
 * Displays one measurement reading in a screen-on activity and lets the user share it as text plus
 * a screenshot. onCreate binds every view, hides the result views with LabelOnOff(false) and opens
 * a waiting dialog whose logo comes from the device name passed in the intent. When a
 * ';'-separated message is given to Serial, it is either a control marker that resets to the
 * waiting state, or a reading whose checksum from crc must match field 11 before fields 1–10 are
 * written into the views and shown. The single mDialog field is shared by both dialog helpers, the
 * share timer and Serial, so each new dialog replaces the reference to the previous one. A wake
 * lock is acquired on create and resume and released on stop, back and destroy.
 */
package com.FR;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Results extends Activity  {
	
    /**
     * Intent extra key under which the caller passes the device name; onCreate reads it into
     * mDeviceName, which later drives the logo choice.
     */
    public final static String EXTRAS_DEVICE = "EXTRAS_DEVICE";
    private String mDeviceName;
    private String mDeviceAddress;
    private Button btnShare;
    private ImageView imgGota;
    private ImageView imgTermometro;
    private ImageView imgPH;
    private ImageView imgLogo;
    private TextView textUmidade;
    private TextView textTemperatura;
    private TextView textPH;
    private TextView txtNome1;
    private TextView txtToque;
    private TextView txtUm;
    private TextView txtTe;
    private TextView txtPH;
    private TextView txtModel;
    private TextView txtDate;
    private TextView txtTime;
    private TextView txtSerial;
    private TextView txtCompany;
    private TextView txtData;
    private TextView txtModelo;
    private TextView txtCia;
    private TextView txtNSerial;
    private TextView txtHora;
    private LinearLayout linearLayout;
    /**
     * Reference-counted wake lock; onResume checks isHeld before acquiring, so only one
     * acquisition is outstanding at a time.
     */
    protected PowerManager.WakeLock mWakeLock;
    /**
     * True once a reading has passed its checksum; while true, Serial ignores further readings
     * until a "COPOVAZIO" or "HISTORICO" message resets it.
     */
    boolean Serial=false;
    String returnSerial="";
    private LinearLayout lw1;
    private LinearLayout lw2;
    private LinearLayout lw3;
    private LinearLayout lw4;
    private LinearLayout lw5;
    /**
     * The one dialog currently open; timerLoad and showRoundProcessDialog both overwrite it, and
     * Serial and the share timer dismiss whatever it points to at that moment.
     */
    private Dialog mDialog;
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, though possibly dimmed, for as long as the
        // lock is held.
        this.mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        this.mWakeLock.acquire();
        btnShare = (Button) findViewById(R.id.btnShare);
        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        imgGota = (ImageView) findViewById(R.id.imgGota);
        textUmidade = (TextView) findViewById(R.id.textUmidade);
        imgTermometro = (ImageView)  findViewById(R.id.imgTermometro);
        textTemperatura = (TextView) findViewById(R.id.textTemperatura);
        imgPH = (ImageView) findViewById(R.id.imgPH);
        textPH = (TextView)  findViewById(R.id.textPH);
        lw1 = (LinearLayout) findViewById(R.id.lw1);
        lw2 = (LinearLayout) findViewById(R.id.lw2);
        lw3 = (LinearLayout) findViewById(R.id.lw3);
        lw4 = (LinearLayout) findViewById(R.id.lw4);
        lw5 = (LinearLayout) findViewById(R.id.lw5);
        txtNome1= (TextView)  findViewById(R.id.txtNome1);
        txtToque= (TextView) findViewById(R.id.txtToque);
        txtUm = (TextView) findViewById(R.id.txtUm);
        txtTe = (TextView) findViewById(R.id.txtTe);
        txtPH = (TextView) findViewById(R.id.txtPH);
        txtModelo = (TextView) findViewById(R.id.txtModelo);
        txtModel = (TextView) findViewById(R.id.txtModel);
        txtCia = (TextView) findViewById(R.id.txtCia);
        txtCompany = (TextView) findViewById(R.id.txtCompany);
        txtNSerial = (TextView) findViewById(R.id.txtNSerial);
        txtSerial = (TextView) findViewById(R.id.txtSerial);
        txtData = (TextView) findViewById(R.id.txtData);
        txtDate = (TextView) findViewById(R.id.txtDate);
        txtHora = (TextView) findViewById(R.id.txtHora);
        txtTime = (TextView) findViewById(R.id.txtTime);
        
          
        
        linearLayout = (LinearLayout) findViewById(R.id.fundo);
        
        // Starts on the initial background; Serial switches to the result background only after a
        // reading's checksum matches.
        linearLayout.setBackgroundResource(R.drawable.inicial);
        
        // Result views stay hidden until a valid reading arrives, so the share button cannot be
        // pressed on empty fields.
        LabelOnOff(false);
        
       Intent mIntent=getIntent();
       // The device name must be non-null, because showRoundProcessDialog calls split on it
       // outside any try block.
       mDeviceName = mIntent.getStringExtra(EXTRAS_DEVICE);
       

			// The waiting dialog opens at once and stays up until Serial dismisses it on a
			// reading.
			showRoundProcessDialog(Results.this,R.layout.wait_for_results);


        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                // Shows a short connection dialog; the timer below closes it after 1000 ms while
                // the share intent is built on this thread.
                timerLoad(Results.this,R.layout.wait_connection);
            	final Timer mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Dismisses whatever mDialog refers to when the timer fires, which is a
						// different dialog if another was opened within that second.
						mDialog.dismiss();
						mTimer.cancel();
					}
				}, 1000);
            	try{
            		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            		sharingIntent.setType("text/plain");
                    // Builds the text body from the label values in a fixed order, joined with
                    // CRLF so the lines break in mail and message apps.
                    String shareBody =  txtNome1.getText()+" "+txtToque.getText()+"\r\nMoisture: "+txtUm.getText()+"\r\nTemperature: "+txtTe.getText()+"\r\nTest Weight: "+txtPH.getText()+"\r\nModel: "+txtModel.getText()+"\r\nCompany: "+txtCompany.getText()+"\r\nSerial Number: "+txtSerial.getText()+"\r\nDate: "+txtDate.getText()+"  Time: "+txtTime.getText();            		
            		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Measuring 999-FR - "+txtSerial.getText()+" - "+txtDate.getText());
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    // Captures the whole window through the root view's drawing cache, so the
                    // screenshot includes everything visible, not just the content area.
                    View v1 = getWindow().findViewById(android.R.id.content).getRootView();
                    v1.setDrawingCacheEnabled(true);
                    Bitmap bitmap = v1.getDrawingCache();
                    // Saves the bitmap into the shared image store so another app can read it
                    // through the returned content URI.
                    String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "999-FR", null);
                    Uri screenshotUri = Uri.parse(path);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                    // Replaces the earlier "text/plain" type, so the chooser offers apps that
                    // accept an image with text extras.
                    sharingIntent.setType("image/png");
                      startActivity(Intent.createChooser(sharingIntent, "999-FR"));
                }catch(Exception e){
                   e.printStackTrace();
                }
            }
        });
        
    }
    private void clearUI() {
    }
    
    @Override
    protected void onResume() {
        super.onResume();  
        // Skips acquiring on the first resume after onCreate, because onCreate already holds the
        // lock.
        if (!this.mWakeLock.isHeld())
            this.mWakeLock.acquire();
            
    }
    
    
    @Override
    protected void onStop() {
        super.onStop();
        
		// Releasing a lock that is no longer held throws, which happens after onBackPressed has
		// already released it; the empty catch absorbs that.
		try{
			this.mWakeLock.release();
		}catch (Exception e) {
		}
}
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();	
    			try{
    			this.mWakeLock.release();
    			}catch (Exception e) {
				}
}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unless the activity is being recreated for a configuration change, the process exits
        // here, so the release below runs only during such a change.
        if (!isChangingConfigurations())
            System.exit(0);
        try{
			this.mWakeLock.release();
			}catch (Exception e) {
			}        
    }
    
/**
 * Opens mDialog with a custom layout and no further setup; the share button uses it as a brief
 * busy indicator.
 */
public void timerLoad (Context mContext,int layout){
    	
		
		DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Consuming HOME and SEARCH keeps them from reaching the dialog; other keys,
				// including BACK, get the dialog's default handling.
				if (keyCode == KeyEvent.KEYCODE_HOME
						|| keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				} else {
					return false;
				}
			}
		};
		mDialog = new AlertDialog.Builder(mContext).create();
		mDialog.setOnKeyListener(keylistener);
		mDialog.show();
		// Set after show() so the custom layout replaces the alert's own content view.
		mDialog.setContentView(layout);
		
		
	
	}

    /**
     * Opens the waiting dialog with the device name shown and a logo chosen from it; the layout
     * must contain btnLogo and txtNameDevice.
     */
    public void showRoundProcessDialog(Context mContext, int layout) {
		DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_HOME
						|| keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				} else {
					return false;
				}
			}
		};
		mDialog = new AlertDialog.Builder(mContext).create();
		mDialog.setOnKeyListener(keylistener);
		mDialog.show();
		mDialog.setContentView(layout);
		Button btn = (Button) mDialog.findViewById(R.id.btnLogo);
        TextView txtNameDevice = (TextView) mDialog.findViewById(R.id.txtNameDevice);
        txtNameDevice.setText(mDeviceName);
        
        // characters 2-3 of the device name identify the brand
        String[] temp = mDeviceName.split("-");
        try{
            // For a name such as "P1FD-7" the first '-' segment is "P1FD" and this yields "FD". A
            // segment shorter than four characters throws, and temp[0] then keeps the whole
            // segment, so a bare two-letter name like "FD" still matches its case.
            temp[0]  = temp[0].substring(2, 4);
        }catch (Exception e){
        	e.printStackTrace();
        }
        
        
        // No default branch here, so an unrecognized code leaves the button with the background
        // from the layout.
        switch (temp[0]){
            case "FD":
            	btn.setBackgroundResource(R.drawable.inicial_fendt);
                break;
            case "AG":
            	btn.setBackgroundResource(R.drawable.inicial_agco);
                break;
            case "BR":
            	btn.setBackgroundResource(R.drawable.inicial_brock);
                break;
            case "CA":
            	btn.setBackgroundResource(R.drawable.inicial_case);
                break;
            case "CH":
            	btn.setBackgroundResource(R.drawable.inicial_challenger);
                break;
            case "CN":
            	btn.setBackgroundResource(R.drawable.inicial_cnh);
                break;
            case "GL":
            	btn.setBackgroundResource(R.drawable.inicial_gleaner);
                break;
            case "GS":
            	btn.setBackgroundResource(R.drawable.inicial_gsi);
                break;
            case "JD":
            	btn.setBackgroundResource(R.drawable.inicial_john_deere);
                break;
            case "MF":
            	btn.setBackgroundResource(R.drawable.inicial_massey);
                break;
            case "MT":
            	btn.setBackgroundResource(R.drawable.inicial_motomco);
                break;
            case "MC":
            	btn.setBackgroundResource(R.drawable.inicial_mtc);
                break;
            case "NH":
            	btn.setBackgroundResource(R.drawable.inicial_new_holland);
                break;
            case "PI":
            	btn.setBackgroundResource(R.drawable.inicial_pioneer);
                break;
            case "SH":
            	btn.setBackgroundResource(R.drawable.inicial_shore);
                break;
            case "ST":
            	btn.setBackgroundResource(R.drawable.inicial_steyr);
                break;
            case "VT":
            	btn.setBackgroundResource(R.drawable.inicial_valtra);
                break;
        }
       
	}


    private void getGattService(BluetoothGattService gattService){
	}
    
    // Message fields are separated by ';', field 11 holds the checksum of the text after "split"
    private void Serial(String msg){
        	// Reset on every call.
        	returnSerial = "";
            try {
            	// Checked before the Serial flag, so this marker resets the screen even while a
            	// valid reading is shown.
            	if (msg.contains("COPOVAZIO")==true){
                    try{
                    	// The dialog may already be dismissed or never shown; any error from
                    	// dismissing it is ignored so the reset below still runs.
                    	mDialog.dismiss();
                    }catch (Exception e){
                    	
                    }
                	showRoundProcessDialog(this, R.layout.wait_for_results);
              	    LabelOnOff(false);
              	    defineLogoInicial();
              	  Serial=false;              	    
                }else if (msg.contains("HISTORICO")==true){
                	Serial = false;
                }else if (Serial == false){
              	    // The logo is applied and the views shown before the checksum test; a mismatch
              	    // hides them again below.
              	    defineLogoResultado();
              	    LabelOnOff(true);
              	    mDialog.dismiss();
              	    Log.e("", "inicio msg");
              	    Log.e("", msg);
                    String[] temp = msg.split(";");
                    // temp2[1] is the text between the first and second "split" (or to the end if
                    // there is only one), and that text is what the checksum covers; with no
                    // "split" present the index throws and the catch resets the screen.
                    String[] temp2 = msg.split("split");
                    String texto = temp2[1].trim();
                    int valorCRC=crc(texto);
                    // A missing field 11 or a non-numeric value throws and ends in the catch
                    // block, the same as a mismatch.
                    int crc=Integer.parseInt(temp[11]);
                    if(crc == valorCRC){
                  	    linearLayout.setBackgroundResource(R.drawable.fundo);
                        // Field 1 carries the "split" marker in front of its value, so the marker
                        // and any '?' characters are stripped before display.
                        txtNome1.setText(temp[1].replace("split", "").replace("?", ""));
                        txtToque.setText(temp[2].replace("?", ""));
                        txtUm.setText(temp[3]);
                        txtTe.setText(temp[4]);
                        txtPH.setText(temp[5]);
                        txtDate.setText(temp[6]);
                        txtTime.setText(temp[7]);
                        txtModel.setText(temp[8]);
                        txtSerial.setText(temp[9]);
                        // Field 10 ends just before the second "split", so the marker is removed
                        // from it as well.
                        txtCompany.setText(temp[10].replace("split", ""));
                        Serial=true;	
                    }else{
                      	    defineLogoInicial();
                      	    LabelOnOff(false);  
                      	    Serial=false;
                      	    Log.e("", "else");
                    }
              	    
                }            
            
            } catch(Exception e){
            	defineLogoInicial();
  	    	    LabelOnOff(false);
  	    	    Log.e("", "exceção");
            }
    }
    
    private void defineLogoInicial(){
    	linearLayout.setBackgroundResource(R.drawable.inicial);
    }
    
    /**
     * Same device-name code extraction as showRoundProcessDialog, but it sets imgLogo and uses a
     * default background for unknown codes.
     */
    private void defineLogoResultado(){
   	 	String[] temp = mDeviceName.split("-");
        try{
            temp[0]  = temp[0].substring(2, 4);
        }catch (Exception e){
        	// The fallback set here is overwritten by the switch below whenever the untrimmed
        	// segment happens to equal one of the codes.
        	imgLogo.setBackgroundResource(R.drawable.background);
        	e.printStackTrace();
        }
        switch (temp[0]){
            case "FD":
            	imgLogo.setBackgroundResource(R.drawable.inicial_fendt);
                break;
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
            default:
            	imgLogo.setBackgroundResource(R.drawable.background);
                break;
        }
    }
      
    // Byte sum wrapped at 256, returned as its complement to 256
    public int crc(String Body){

	  				// getBytes uses the platform default charset, so the sum depends on how
	  				// non-ASCII characters are encoded.
	  				byte[] body = Body.getBytes();
		  			int crc=0;
		  			
		  			// Example: "AB" gives 65 + 66 = 131, no wrap, so the method returns 256 - 131
		  			// = 125; a sum of exactly 256 wraps to 0 and returns 0.
		  			for(int i=0;i<=body.length-1;i++){
		  					crc+=body[i];	    				
		  					if (crc>=256){
		  						crc-=256;
		  					}	    		        				        		
		  				}	
					  				
		  			// Zero is kept as zero because 256 - 0 would fall outside the 0–255 range that
		  			// a one-byte check value can hold.
		  			if (crc==0){
		  				crc=0;
		  			}else{
		  				crc=256-crc;
		  			}
		  			return crc;

    }  

	/**
	 * Shows or hides every result view together; GONE also removes them from layout, and the share
	 * button is enabled only when the views are shown.
	 */
	public void LabelOnOff(boolean valor){
    	
    	if(valor==true){
                btnShare.setVisibility(View.VISIBLE);
          	    imgLogo.setVisibility(View.VISIBLE);
          	    imgGota.setVisibility(View.VISIBLE);
          	    imgTermometro.setVisibility(View.VISIBLE);
          	    imgPH.setVisibility(View.VISIBLE);
          	    textUmidade.setVisibility(View.VISIBLE);
          	    textTemperatura.setVisibility(View.VISIBLE);
          	    textPH.setVisibility(View.VISIBLE);
          	    lw1.setVisibility(View.VISIBLE);
          	    lw2.setVisibility(View.VISIBLE);
          	    lw3.setVisibility(View.VISIBLE);
          	    lw4.setVisibility(View.VISIBLE);
          	    lw5.setVisibility(View.VISIBLE);
          	    txtNome1.setVisibility(View.VISIBLE);
          	    txtToque.setVisibility(View.VISIBLE);
          	    txtUm.setVisibility(View.VISIBLE);
          	    txtTe.setVisibility(View.VISIBLE);
          	    txtPH.setVisibility(View.VISIBLE);
          	    txtData.setVisibility(View.VISIBLE);
          	    txtDate.setVisibility(View.VISIBLE);
          	    txtTime.setVisibility(View.VISIBLE);
          	    txtHora.setVisibility(View.VISIBLE);
          	    txtModel.setVisibility(View.VISIBLE);
          	    txtModelo.setVisibility(View.VISIBLE);
          	    txtSerial.setVisibility(View.VISIBLE);
          	    txtNSerial.setVisibility(View.VISIBLE);
          	    txtCompany.setVisibility(View.VISIBLE);
          	    txtCia.setVisibility(View.VISIBLE);
          	    btnShare.setEnabled(true);
    	}else
	      {
	                  btnShare.setVisibility(View.GONE);
	                  imgLogo.setVisibility(View.GONE);
	                  imgGota.setVisibility(View.GONE);
	                  imgTermometro.setVisibility(View.GONE);
	                  imgPH.setVisibility(View.GONE);
	                  textUmidade.setVisibility(View.GONE);
	                  textTemperatura.setVisibility(View.GONE);
	                  textPH.setVisibility(View.GONE);
	                  lw1.setVisibility(View.GONE);
	                  lw2.setVisibility(View.GONE);
	                  lw3.setVisibility(View.GONE);
	                  lw4.setVisibility(View.GONE);
	                  lw5.setVisibility(View.GONE);
	                  txtNome1.setVisibility(View.GONE);
	                  txtToque.setVisibility(View.GONE);
	                  txtUm.setVisibility(View.GONE);
	                  txtTe.setVisibility(View.GONE);
	                  txtPH.setVisibility(View.GONE);
	                  txtData.setVisibility(View.GONE);
	                  txtDate.setVisibility(View.GONE);
	                  txtTime.setVisibility(View.GONE);
	                  txtHora.setVisibility(View.GONE);
	                  txtModel.setVisibility(View.GONE);
	                  txtModelo.setVisibility(View.GONE);
	                  txtSerial.setVisibility(View.GONE);
	                  txtNSerial.setVisibility(View.GONE);
	                  txtCompany.setVisibility(View.GONE);
	                  txtCia.setVisibility(View.GONE);
	                  btnShare.setEnabled(false);
      }
    
    }    
}
