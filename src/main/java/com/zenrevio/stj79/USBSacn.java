/*
 * Lets the user view and change four serial settings kept in MyApp as an int array: baud rate,
 * data bits, stop bits with 3 standing for 1.5, and a parity index into prityBits. onCreate loads
 * the array into the text views and into the Bandrate, DataBits, StopBits and ParityBits fields.
 * Each setting button opens a single-choice dialog that updates one field and its text. Init_Para
 * restores 115200, 8, 1 and NONE on screen only, Set_Serial writes the four fields back to MyApp,
 * and Back closes without writing anything.
 */
package com.zenrevio.stj79;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sdsmdg.tastytoast.TastyToast;

public class USBSacn extends AppCompatActivity {

    Button    back;
    Button baudRateButton;
    Button stopBitButton;
    Button dateBitButton;
    Button priBitButton;
    Button initPara;
    Button setSerial;
    MyBtnClick myBtnClick = new MyBtnClick();
    TextView baudrateText;
    TextView dateBitText;
    TextView stopBitText;
    TextView priBitText;

    /**
     * Row indexes preselected in each dialog. They start at 0 and then hold the last row tapped,
     * even in a cancelled dialog, and neither onCreate nor Init_Para changes them.
     */
    int checkItemB = 0;
    int checkItemD = 0;
    int checkItemS = 0;
    int checkItemP = 0;
    int Bandrate   = 115200;
    int DataBits   = 8;
    int StopBits   = 1;
    int ParityBits = 0;
    int[] serial = new int[4];
    String[] baudrate = new String[]{"1200","2400","4800","9600","19200","38400","57600","115200","921600"};
    String[] dataBits = new String[]{"5","6","7","8"};
    String[] stopBits = new String[]{"1","1.5","2"};
    String[] prityBits = new String[] {"NONE","ODD","EVEN","MARK","SPACE"};
    private MyApp myApp;

    @SuppressLint("StaticFieldLeak")
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usbscan);
        context = this;
        // bindWidget must run before listeningButton, which registers the listener on the buttons
        // bindWidget found.
        bindWidget();
        listeningButton();
        myApp = (MyApp) getApplication();
        serial = myApp.getSerialPara();
        baudrateText.setText(String.valueOf(serial[0]));
        Bandrate=serial[0];
        dateBitText.setText(String.valueOf(serial[1]));
        DataBits=serial[1];
        // A stop bits value of 3 is shown as 1.5, and other values are shown as the number.
        if(serial[2]==3)
            stopBitText.setText("1.5");
        else
            stopBitText.setText(String.valueOf(serial[2]));
        StopBits=serial[2];
        // serial[3] must lie in 0 to 4, the indexes of prityBits: 0 shows NONE and 2 shows EVEN.
        priBitText.setText(prityBits[serial[3]]);
        ParityBits=serial[3];
    }

    void bindWidget(){
        baudRateButton = findViewById( R.id.BaudRate_Button );
        dateBitButton = findViewById( R.id.DateBit_Button );
        stopBitButton = findViewById( R.id.StopBit_Button );
        priBitButton = findViewById( R.id.PriBit_Button );
        initPara = findViewById( R.id.Init_Para );
        setSerial = findViewById( R.id.Set_Serial );
        back = findViewById( R.id.Back );
        baudrateText     = findViewById( R.id.BaudRate_Text );
        dateBitText = findViewById( R.id.DateBit_Text );
        stopBitText = findViewById( R.id.StopBit_Text );
        priBitText = findViewById( R.id.PriBit_Text );
    }
    void listeningButton(){
        Button [] My_Button = new Button[]{baudRateButton,dateBitButton,stopBitButton,priBitButton,initPara,setSerial,back};
        for(Button button : My_Button)
            button.setOnClickListener(myBtnClick);
    }

    private class MyBtnClick implements View.OnClickListener {
        @SuppressLint({"ShowToast", "SetTextI18n", "NonConstantResourceId"})
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.BaudRate_Button:showMessagebox_B();break;
                case R.id.DateBit_Button:showMessagebox_D();break;
                case R.id.StopBit_Button:showMessagebox_S();break;
                case R.id.PriBit_Button:showMessagebox_P();break;
                // Resets only the fields and texts, and MyApp keeps its values until Set_Serial is
                // pressed.
                case R.id.Init_Para:
                    baudrateText.setText("115200");
                    dateBitText.setText("8");
                    stopBitText.setText("1");
                    priBitText.setText("NONE");
                    Bandrate  = 115200;
                    DataBits  = 8;
                    StopBits  = 1;
                    ParityBits= 0;
                    break;
                case R.id.Set_Serial:
                    // Same order as the array read in onCreate: baud, data bits, stop bits,
                    // parity.
                    int[] serial = new int[4];
                    serial[0]= Bandrate;
                    serial[1]=DataBits;
                    serial[2]=StopBits;
                    serial[3]=ParityBits;
                    myApp.setSerialPara(serial);
                    TastyToast.makeText(context,getString(R.string.Over) ,TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                    break;
                case R.id.Back:finish(); break;
                default:break;
            }
        }
    }

    public void showMessagebox_B(){
        new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
            .setTitle(R.string.SetBaudRate)
            .setIcon(R.mipmap.select)
            .setSingleChoiceItems(baudrate, checkItemB,
                    (dialog, which) -> {// which是被选中的位置
                        // Only records the row, and the field changes when OK is pressed.
                        checkItemB = which;
                    })
            .setPositiveButton(getString(R.string.OK), (dialog, which) -> {
                            baudrateText.setText(baudrate[checkItemB]);
                            // Every baudrate entry is a whole number, so parseInt reads it; row 7,
                            // for example, gives 115200.
                            Bandrate =  Integer.parseInt(baudrate[checkItemB]);
            })
            .setNegativeButton(getString(R.string.MyCancel), null)
            .show();
    }

    public void showMessagebox_D(){
        new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.SetDataBit)
                .setIcon(R.mipmap.select)
                .setSingleChoiceItems(dataBits, checkItemD,
                        (dialog, which) -> checkItemD = which)// which是被选中的位置
                .setPositiveButton(getString(R.string.OK), (dialog, which) -> {
                    dateBitText.setText(dataBits[checkItemD]);
                    // Rows 0 to 3 give 5 to 8 data bits.
                    DataBits =  Integer.parseInt(dataBits[checkItemD]);
                })
                .setNegativeButton(getString(R.string.MyCancel), null)
                .show();
    }

    public void showMessagebox_S(){
        new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.SetStopBit)
                .setIcon(R.mipmap.select)
                .setSingleChoiceItems(stopBits, checkItemS,
                        (dialog, which) -> checkItemS = which)// which是被选中的位置
                .setPositiveButton(getString(R.string.OK), (dialog, which) -> {
                    stopBitText.setText(stopBits[checkItemS]);
                    // Row 1 is "1.5", which parseInt cannot read, so it is stored as 3, the code
                    // onCreate shows as 1.5. Rows 0 and 2 store 1 and 2.
                    StopBits =  checkItemS==1?3:Integer.parseInt(stopBits[checkItemS]);
                })
                .setNegativeButton(getString(R.string.MyCancel), null)
                .show();
    }

    public void showMessagebox_P(){
        new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.SetParBit)
                .setIcon(R.mipmap.select)
                .setSingleChoiceItems(prityBits, checkItemP,
                        (dialog, which) -> checkItemP = which)// which是被选中的位置
                .setPositiveButton(getString(R.string.OK), (dialog, which) -> {
                    priBitText.setText(prityBits[checkItemP]);
                    // Parity is kept as the row index: NONE 0, ODD 1, EVEN 2, MARK 3, SPACE 4.
                    ParityBits =  checkItemP;
                })
                .setNegativeButton(getString(R.string.MyCancel), null)
                .show();
    }
}
