/*
 * Fragment that shows four collapsible parameter groups, each expanded or collapsed by its own
 * button. onActivityCreated binds views through the activity, wires the buttons, fills the first
 * group's list with two angle rows and sizes it to fit, then registers a local receiver for the
 * "udpRcvMsg" action. onDestroyView unregisters that receiver. Item clicks show a warning and stop
 * while MyApp reports a disconnected state. sendMessage posts text under the same action the
 * receiver listens for.
 */
package com.zenrevio.stj79.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sdsmdg.tastytoast.TastyToast;
import com.zenrevio.stj79.MainActivity;
import com.zenrevio.stj79.MyAdapterSTIPara;
import com.zenrevio.stj79.MyApp;
import com.zenrevio.stj79.R;
import com.zenrevio.stj79.radarInfo;
import com.yarolegovich.lovelydialog.LovelyInfoDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.cachapa.expandablelayout.ExpandableLayout;

public class ParameterSti1_3 extends Fragment implements AdapterView.OnItemClickListener {

    ListView tdaParaLv,mirrorMotorParaLv,platformMotorParaLv,otherParaLv;
    Button tdaParaBt,mirrorMotorParaBt,platformMotorParaBt,otherParaBt;
    private ExpandableLayout tdaParaExLay,mirrorMotorParaExLay,platformMotorParaExLay,otherParaExLay;
    LocalBroadcastManager broadcastManager;
    BroadcastReceiver mReceiver;
    IntentFilter intentFilter;
    MyBtnClick myBtnClick = new MyBtnClick();
    MyBtnLongClick MyBtnLongClick = new MyBtnLongClick();
    /**
     * Captured when the fragment is constructed, so MainActivity.context must already be set by
     * then.
     */
    private final Context mContext = MainActivity.context.getApplicationContext();
    private MyApp myApp;
    /**
     * Rows backing tdaParaLv, cleared and rebuilt each time initParaListView runs.
     */
    private final List<MyAdapterSTIPara.LinkMain> tdaLinkMains = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return LayoutInflater.from(getActivity()).inflate(R.layout.parametersti1_3, container,false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Order matters: views must be bound before buttons get listeners and the list gets its
        // adapter, and the receiver comes last.
        myApp = (MyApp) Objects.requireNonNull(getContext()).getApplicationContext();
        bindWidget();
        listeningButton();
        initParaListView();
        initBroadcast();
    }

    /**
     * The receiver registered in onActivityCreated goes with the view; a new view registers its
     * own.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        broadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While disconnected, a click only shows a warning toast and stops; otherwise it is
        // dispatched by the list's id.
        if (myApp.connectType == MyApp.ConnectType.disconnect) {
            TastyToast.makeText(mContext, getString(R.string.Tips_Click_To_WiFi), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
            return;
        }
        switch (parent.getId()) {
            default:

        }
    }
    //跳转到radarInfo界面
    private void startRadarInfoActivity(){
        Intent intent = new Intent();
        // Explicit intent built from the application context but started through the fragment.
        intent.setClass(mContext, radarInfo.class);
        startActivity(intent);
    }

    //展开伸缩
    private void initExpandableLayout(){

    }

    //--------------------------------------------------------------------------------------------
    //文本提示框
    private void showMessagebox_flashKey(String title, String Text) {
        // requireNonNull throws if the fragment is no longer attached to an activity.
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()),R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                .setTitle(title).setMessage(Text).setIcon(R.mipmap.miyao200)
                .setPositiveButton(getString(R.string.OK), null).show();
    }
    private void showMessagebox_Tips(){
        new LovelyInfoDialog(Objects.requireNonNull(getActivity()))
                .setTopColorRes(R.color.colorGreen)
                .setIcon(R.mipmap.tips)
                .setNotShowAgainOptionEnabled(0)
                .setNotShowAgainOptionChecked(false)
                .setTitle(R.string.tips)
                .setMessage(R.string.width)
                .show();
    }

    private void showMessagebox_fence(){
        new LovelyInfoDialog(Objects.requireNonNull(getActivity()))
                .setTopColorRes(R.color.colorGreen)
                .setIcon(R.mipmap.tips)
                .setTitle(R.string.tips)
                .setMessage(R.string.fenceTips)
                .show();
    }

    /**
     * Overwrites the caller's intent action and puts the text under the same "udpRcvMsg" key.
     * Because it posts to the app-wide LocalBroadcastManager, this fragment's own receiver gets it
     * too.
     */
    private void sendMessage(Intent intent, StringBuilder Msg){
        intent.setAction("udpRcvMsg");
        intent.putExtra("udpRcvMsg", Msg.toString());
        LocalBroadcastManager.getInstance(MainActivity.context).sendBroadcast(intent);
    }

    //绑定各个控件
    private void bindWidget(){
        // Ids are looked up through the activity rather than this fragment's view, so they resolve
        // only once the view is in the activity's hierarchy.
        tdaParaExLay = Objects.requireNonNull(getActivity()).findViewById(R.id.tdaParaExLay);
        mirrorMotorParaExLay = Objects.requireNonNull(getActivity()).findViewById(R.id.mirrorMotorParaExLay);
        platformMotorParaExLay = Objects.requireNonNull(getActivity()).findViewById(R.id.platformMotorParaExLay);
        otherParaExLay = Objects.requireNonNull(getActivity()).findViewById(R.id.otherParaExLay);

        tdaParaLv = Objects.requireNonNull(getActivity()).findViewById(R.id.tdaParaLv);
        mirrorMotorParaLv = Objects.requireNonNull(getActivity()).findViewById(R.id.mirrorMotorParaLv);
        platformMotorParaLv = Objects.requireNonNull(getActivity()).findViewById(R.id.platformMotorParaLv);
        otherParaLv = Objects.requireNonNull(getActivity()).findViewById(R.id.otherParaLv);

        tdaParaBt = Objects.requireNonNull(getActivity()).findViewById(R.id.tdaParaBt);
        mirrorMotorParaBt = Objects.requireNonNull(getActivity()).findViewById(R.id.mirrorMotorParaBt);
        platformMotorParaBt = Objects.requireNonNull(getActivity()).findViewById(R.id.platformMotorParaBt);
        otherParaBt = Objects.requireNonNull(getActivity()).findViewById(R.id.otherParaBt);
    }
    //给按钮加监听器
    private void listeningButton(){
        // All four buttons share one click listener and one long-click listener, which dispatch by
        // view id.
        Button[] My_Button = {tdaParaBt, mirrorMotorParaBt, platformMotorParaBt, otherParaBt};
        for (Button Mybt : My_Button) {
            Mybt.setOnClickListener(myBtnClick);
            Mybt.setOnLongClickListener(MyBtnLongClick);
        }
    }
    //初始化参数列表
    private void initParaListView() {
        // Clearing first keeps repeated calls from duplicating rows.
        tdaLinkMains.clear();
        tdaLinkMains.add(new MyAdapterSTIPara.LinkMain(0,"起始角度","范围:0-360","90"));
        tdaLinkMains.add(new MyAdapterSTIPara.LinkMain(0,"结束角度","范围:0-360","270"));
        MyAdapterSTIPara myAdapter=new MyAdapterSTIPara(MainActivity.context,R.layout.items_sti_parameter, tdaLinkMains);
        tdaParaLv.setAdapter(myAdapter);
        ViewGroup.LayoutParams params = tdaParaLv.getLayoutParams();
        ListAdapter listAdapter = tdaParaLv.getAdapter();
        // Sums the row heights so the list shows every row without scrolling. Example: two 48px
        // rows with a 1px divider give 48 + 48 + 1 = 97px.
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, tdaParaLv);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural size.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        // Dividers fall only between rows, hence count minus one; an empty adapter would make the
        // divider term negative.
        params.height = totalHeight + tdaParaLv.getDividerHeight() * (listAdapter.getCount() - 1);
        tdaParaLv.setLayoutParams(params);
    }
    //初始化广播
    @SuppressLint("InflateParams")
    private void initBroadcast() {
        // getInstance returns one app-wide manager, the same one sendMessage posts to.
        broadcastManager = LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity()));//创建广播管理员
        intentFilter = new IntentFilter();
        intentFilter.addAction("udpRcvMsg");

        mReceiver = new BroadcastReceiver(){
            @SuppressLint({"InflateParams", "ResourceType", "UseCompatLoadingForDrawables", "SwitchIntDef"})
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onReceive(Context context, Intent intent) {
                String udpRcv = intent.getStringExtra("udpRcvMsg");
                // Every "udpRcvMsg" broadcast must carry the text extra; a missing extra throws
                // AssertionError here.
                if (udpRcv == null) {
                    throw new AssertionError();
                }
                switch (udpRcv){
                    default:
                }
            }
        };
        // Registered each time the activity is created and paired with unregisterReceiver in
        // onDestroyView, so repeated view creation doesn't stack receivers.
        broadcastManager.registerReceiver(mReceiver,intentFilter);//注册广播接收者，动态注册就用LocalBroadcastManager
    }

    //监听按钮单击
    private class MyBtnClick implements View.OnClickListener {
        @SuppressLint({"ShowToast", "NonConstantResourceId"})
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tdaParaBt:
                    // toggle expands a collapsed group or collapses an expanded one.
                    tdaParaExLay.toggle();
                    break;
                case R.id.mirrorMotorParaBt:
                    mirrorMotorParaExLay.toggle();
                    break;
                case R.id.platformMotorParaBt:
                    platformMotorParaExLay.toggle();
                    break;
                case R.id.otherParaBt:
                    otherParaExLay.toggle();
                    break;
                default:
            }
        }
    }
    //监听按钮长按
    private class MyBtnLongClick implements View.OnLongClickListener {

        @SuppressLint({"ShowToast", "NonConstantResourceId"})
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.mirrorMotorParaBt:

                    break;
                case R.id.platformMotorParaBt:

                    break;
                case R.id.tdaParaBt:

                    break;
                case R.id.otherParaBt:

                    break;
                default:
            }
            // Returning true consumes the long press, so no click is delivered after it.
            return true;
        }
    }

}
