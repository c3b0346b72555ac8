/*
 * Reads a range of log entries from the connected device, shows them as they arrive, and then
 * offers to save them with a note into a private file named "log"; it can also show or share that
 * saved file. A Read_Log click checks the two addresses, sends a four-byte request, sets the
 * counters, shows the progress dialog and starts a watcher thread. The local broadcast receiver
 * appends each RADAR_LOG entry and counts it down. The watcher broadcasts ENABLE_READ_LOG_BUTTON
 * once entries stop coming in, and the receiver then closes the dialog and starts the note and
 * save prompts. The receiver is registered in onActivityCreated and removed in onDestroyView, so
 * only broadcasts that arrive while the view exists are handled.
 */
package com.zenrevio.stj79.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sdsmdg.tastytoast.TastyToast;
import com.zenrevio.stj79.FileSave;
import com.zenrevio.stj79.MainActivity;
import com.zenrevio.stj79.MyApp;
import com.zenrevio.stj79.MyTools;
import com.zenrevio.stj79.R;
import com.zenrevio.stj79.developerMode;
import com.zenrevio.stj79.editLayout;
import com.zenrevio.stj79.messageType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * Fragment whose widgets are looked up through the host activity, so the read_log layout must
 * already be attached when onActivityCreated runs.
 */
public class readLog extends Fragment {
    /**
     * Set when the fragment is constructed, so MainActivity.context must already be assigned by
     * then.
     */
    private final Context mContext = MainActivity.context.getApplicationContext();
    MyBtnClick myBtnClick = new MyBtnClick();
    Button readLogButton;//读信息
    Button shareLog;//分享
    Button searchLog;//查询

    EditText startAddress;
    EditText endAddress;
    TextView logMessage;//显示区
    ProgressDialog dialogLog;//进度条

    LocalBroadcastManager broadcastManager;
    BroadcastReceiver mReceiver;
    IntentFilter intentFilter;
    /**
     * Entries still expected: set to the requested length, decremented by the receiver on the main
     * thread and polled by the watcher thread, which is why it is volatile.
     */
    volatile int logCnt = 0;
    /**
     * Value of logCnt at the watcher's previous poll; it is compared with logCnt to detect that
     * entries have stopped arriving.
     */
    int logCntBak = 0;
    /**
     * filePath and fileName only form a usable share target after ReadLog succeeds, which also
     * sets shareEn.
     */
    String filePath = "";
    String fileName = "";
    /**
     * Full text of the current read, one entry per line; it is cleared on each new read and
     * becomes the body of the saved file.
     */
    StringBuilder radarLog = new StringBuilder();
    private MyApp myApp;
    private boolean shareEn = false;//分享功能是否使能

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.read_log, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = Objects.requireNonNull(getContext());
        myApp = (MyApp) context.getApplicationContext();
        // Widgets must be bound before listeners and the receiver use them, and the dialog must
        // exist before any broadcast tries to update it.
        bindWidget();
        listeningButton();
        initDialog();
        initBroadcast();//初始化广播
    }

    @Override
    public void onDestroyView() {
        // The receiver registered in onActivityCreated goes with the view it writes to.
        super.onDestroyView();
        broadcastManager.unregisterReceiver(mReceiver);
    }

    //显示对话框
    private void showMessagebox_Button(String title, String Note) {
        // The saved text is built when the dialog is created, so it holds radarLog as it was at
        // that moment, headed by the timestamp and the note.
        FileSave saveFile = new FileSave(mContext);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        long times = System.currentTimeMillis();
        Date curDate = new Date(times);
        String date = simpleDateFormat.format(curDate);
        String fileText = date + System.lineSeparator() + Note + System.lineSeparator() + radarLog.toString();
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                .setTitle(title)//标题
                .setIcon(R.mipmap.select)//图标
                .setPositiveButton(getString(R.string.Cover), (dialog, which) -> {
                            try {
                                // Cover replaces the saved file's contents, while Append further
                                // down adds this read after what is already there; both report
                                // failure with a toast instead of throwing.
                                saveFile.savePrivate("log", fileText);
                                TastyToast.makeText(mContext, getString(R.string.CoverSave), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                            } catch (Exception e) {
                                TastyToast.makeText(mContext, getString(R.string.SaveFailed), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                            }
                        }
                )
                .setNegativeButton(getString(R.string.Append), (dialog, which) -> {
                            try {
                                saveFile.saveAppend("log", fileText);
                                TastyToast.makeText(mContext, getString(R.string.AppendSave), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                            } catch (Exception e) {
                                TastyToast.makeText(mContext, getString(R.string.SaveFailed), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                            }
                        }
                )
                .setNeutralButton(getString(R.string.MyCancel), (dialog, which) -> {

                })
                .show();
    }

    //读日志
    private void ReadLog(boolean ShowAlertFlag) {
        FileSave saveFile = new FileSave(mContext);
        // Reset on each call so that ".txt" is appended only once, even when Search or Share is
        // pressed repeatedly.
        fileName = "log";
        try {
            // A missing or unreadable file raises IOException, which clears the display and
            // disables sharing.
            String value = saveFile.read("log");
            logMessage.setText(value);
            // The share path is built as the app's files directory plus "log.txt", and is used
            // only when the read succeeds.
            filePath = mContext.getFilesDir().getPath();//文件目录
            fileName += ".txt";
            shareEn = true;
            if (ShowAlertFlag) {
                TastyToast.makeText(mContext, getString(R.string.Over), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
            }
        } catch (IOException e) {
            shareEn = false;
            logMessage.setText("");
            if (ShowAlertFlag) {
                TastyToast.makeText(mContext, getString(R.string.NoFiles), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
            }
            e.printStackTrace();
        }
    }

    /**
     * The two-second pause is the watcher's stall timeout: a read ends once no entry arrives
     * during one whole interval, and an interrupt only shortens that wait.
     */
    private void mySleep() {
        try {
            Thread.sleep(2000);
        } catch (Exception ignored) {
        }
    }

    private void bindWidget() {
        FragmentActivity activity = Objects.requireNonNull(getActivity());
        readLogButton = activity.findViewById(R.id.Read_Log);
        shareLog = getActivity().findViewById(R.id.Share);
        searchLog = getActivity().findViewById(R.id.Ser);
        startAddress = getActivity().findViewById(R.id.Start_Addr);
        endAddress = getActivity().findViewById(R.id.End_Addr);
        logMessage = getActivity().findViewById(R.id.Log_Message);
    }

    private void listeningButton() {
        readLogButton.setOnClickListener(myBtnClick);
        shareLog.setOnClickListener(myBtnClick);
        searchLog.setOnClickListener(myBtnClick);
    }

    private void initDialog() {
        Resources resources = getResources();
        Drawable barForeground = resources.getDrawable(R.drawable.bar_color);
        Drawable logDialogIcon = resources.getDrawable(R.mipmap.log3);
        dialogLog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
        dialogLog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);        //设置风格为水平进度条
        // The dialog cannot be cancelled by the user, so only the end-of-read broadcast dismisses
        // it and re-enables the read button.
        dialogLog.setCancelable(false);                                       //设置进度条是否可以按退回键取消
        dialogLog.setCanceledOnTouchOutside(false);
        dialogLog.setIcon(logDialogIcon);
        dialogLog.setTitle(getString(R.string.ReadLog));
        dialogLog.setProgressDrawable(barForeground);
    }

    private void initBroadcast() {
        broadcastManager = LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity()));
        intentFilter = new IntentFilter();
        intentFilter.addAction("udpRcvMsg");
        mReceiver = new BroadcastReceiver() {
            @SuppressLint("SwitchIntDef")
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both message codes carry a non-null extra; the end broadcast sends
                // "readLogOver".
                String data = intent.getStringExtra("udpRcvMsg");
                if (data == null) {
                    throw new AssertionError();
                }
                // The intent flags carry the message code rather than real intent flags: RADAR_LOG is
                // one log entry and ENABLE_READ_LOG_BUTTON is the end of the read.
                switch (intent.getFlags()) {//消息宏
                    case messageType.ENABLE_READ_LOG_BUTTON://日志读取结束
                        // Clearing shareEn makes Share re-read the saved file instead of relying
                        // on an earlier state.
                        shareEn = false;
                        dialogLog.setProgress(0);
                        dialogLog.dismiss();
                        readLogButton.setEnabled(true);
                        // While entries were arriving only the first lines were shown; the
                        // complete collected text replaces them here.
                        logMessage.setText(radarLog);
                        EditText etNote = new EditText(getActivity());
                        // The note field is wrapped in editLayout with a limit value of 32 before
                        // it is placed in the dialog.
                        @SuppressLint("InflateParams") editLayout editLayoutNote = new editLayout(getActivity(), etNote, null, "", 32);
                        new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                                .setTitle(R.string.note)//标题
                                .setIcon(R.mipmap.notes)//图标
                                .setView(editLayoutNote)
                                .setPositiveButton(getString(R.string.OK), (dialogInterface, i) -> {
                                            // OK passes the typed note on to the
                                            // Cover/Append/Cancel choice; Cancel drops the read
                                            // without saving it.
                                            String Note = etNote.getText().toString();
                                            showMessagebox_Button(getString(R.string.SaveMode), Note);
                                        }
                                )
                                .setNegativeButton(getString(R.string.MyCancel), null)
                                .show();
                        // Any count left over is the number of requested entries that never
                        // arrived, for example 40 when 60 of 100 came in before the stall.
                        if (logCnt != 0)
                            TastyToast.makeText(mContext, getString(R.string.DateLose) + ":" + logCnt, TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                        break;
                    case messageType.RADAR_LOG://收到一条日志
                        logCnt--;
                        radarLog.append(data).append(System.lineSeparator());
                        dialogLog.incrementProgressBy(1);//进度条控件
                        // Only the first 30 or so displayed lines are appended live to keep the
                        // view small; radarLog still receives every entry.
                        if (logMessage.getLineCount() < 30) {
                            logMessage.append(data);
                            logMessage.append(System.lineSeparator());
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        broadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * A single listener handles all three buttons by switching on the view id.
     */
    private class MyBtnClick implements View.OnClickListener {
        @SuppressLint({"ShowToast", "SdCardPath", "NonConstantResourceId"})
        @Override
        public void onClick(View v) {
            int RadarCode = 632456;
            int RadarCode1 = 173;
            switch (v.getId())//按钮消息
            {
                case R.id.Read_Log://读日志
                    // Reading needs a connection, so nothing is cleared or sent while
                    // disconnected.
                    if (myApp.connectType == MyApp.ConnectType.disconnect) {
                        TastyToast.makeText(mContext, getString(R.string.Tips_Click_To_WiFi), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                        break;
                    }
                    radarLog.delete(0, radarLog.length());//清空数据
                    logMessage.setText("");//清空屏幕
                    try {
                        // Empty or non-numeric input throws NumberFormatException and is reported
                        // as an invalid format.
                        int logStart = Integer.parseInt(startAddress.getText().toString());
                        int logEnd = Integer.parseInt(endAddress.getText().toString());
                        //输入特定地址组合时进入开发者模式
                        if (logStart == RadarCode && logEnd == RadarCode1) {
                            Intent intent = new Intent();
                            intent.setClass(MainActivity.context, developerMode.class);
                            startActivity(intent);
                            break;
                        }
                        // Each value must fit into two bytes because only the low 16 bits of the
                        // start and of the length are packed below.
                        if (logStart >= 0 && logStart <= 0xffff && logEnd >= 0 && logEnd <= 0xffff) {
                            // End must be strictly greater than start, so the length is between 1
                            // and 65535.
                            if (logEnd > logStart) {
                                int logLen = logEnd - logStart;
                                // Start and length are packed low byte first; for example, start
                                // 256 and end 300 give length 44 and bytes 0x00, 0x01, 0x2C, 0x00.
                                // The end address itself is not sent.
                                byte[] addrData = new byte[4];
                                addrData[0] = (byte) (logStart & 0xff);
                                addrData[1] = (byte) ((logStart & 0xff00) >> 8);
                                addrData[2] = (byte) (logLen & 0xff);
                                addrData[3] = (byte) ((logLen & 0xff00) >> 8);
                                myApp.sendData(1, MyTools.genProtocolPackage(addrData, 112));
                                // Both counters begin at the length, so if no entry arrives in the
                                // first two seconds the watcher sees no change and ends the read
                                // at once.
                                logCnt = logLen;
                                logCntBak = logCnt;
                                dialogLog.setProgress(0);
                                // The bar's maximum is the number of requested entries, and each
                                // RADAR_LOG message advances it by one.
                                dialogLog.setMax(logLen);
                                dialogLog.show();
                                readLogButton.setEnabled(false);
                                // The read button stays disabled until the watcher's end
                                // broadcast, which prevents two reads from running at once.
                                new readLogTime().start();
                            } else
                                TastyToast.makeText(mContext, getString(R.string.Invalid_Format), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                        } else
                            TastyToast.makeText(mContext, getString(R.string.Input_Range) + ":0-65535", TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        TastyToast.makeText(mContext, getString(R.string.Invalid_Format), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                    }

                    break;
                case R.id.Ser://查询
                    ReadLog(true);
                    break;
                case R.id.Share: {
                    // The saved file is re-read first so that shareEn and the file path reflect
                    // what is currently on disk.
                    ReadLog(false);
                    if (shareEn) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        File fileSend = new File(filePath, fileName);//文件地址
                        //把文件转变成URI对象
                        Uri uri = FileProvider.getUriForFile(mContext, "com.zenrevio.stj79.fileprovider", fileSend);
                        // Grants the chosen app read access to the content URI for the file.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setType("*/*");//此处可发送多种文件"*/*"
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.SendLog) + "..."));
                    } else {
                        TastyToast.makeText(mContext, getString(R.string.NoFiles), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                    }
                }
                break;
            }
        }
    }

    /**
     * Background watcher that decides when a read is over, because the device gives no explicit
     * end marker in the code shown.
     */
    private class readLogTime extends Thread {
        @SuppressLint("WrongConstant")
        @Override
        public void run() {
            //接收完成日志判断
            while (true) {
                mySleep();
                // No change over one interval means the stream has stalled; an example sequence is
                // 100 expected, 40 left after the first poll, and still 40 at the next, which ends
                // the read.
                if (logCnt == logCntBak) {
                    break;
                } else {
                    logCntBak = logCnt;
                    // Reaching zero means every requested entry arrived, so the loop ends without
                    // waiting for another interval.
                    if (logCnt == 0)
                        break;
                }
            }
            {
                Intent RcvIntent = new Intent();//发送一个广播消息
                // The receiver reads the flags as a message code, and ENABLE_READ_LOG_BUTTON means the
                // read is over.
                RcvIntent.setFlags(messageType.ENABLE_READ_LOG_BUTTON);//这个msg可以没有，给消息设置一个整数变量
                RcvIntent.setAction("udpRcvMsg");//在上下文的Receive接口里设置过滤条件
                RcvIntent.putExtra("udpRcvMsg", "readLogOver");//附加一个字符串
                // Sent through the same local broadcast channel and action as the entries, so the
                // fragment's receiver handles the end of the read on the main thread.
                LocalBroadcastManager.getInstance(MainActivity.context).sendBroadcast(RcvIntent);
            }
        }
    }
}
