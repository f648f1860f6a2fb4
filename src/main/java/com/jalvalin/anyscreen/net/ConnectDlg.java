/*
 * Shows a bottom-anchored dialog with a 3×4 on-screen keypad for typing a six-digit connect id,
 * and reports the outcome through OnConnectListener. show() inflates the layout, builds six
 * display cells, shows the dialog, then posts initKeyboard so the keys can be sized from the
 * laid-out keyboard container. Each key click edits the shared mIdBuilder and redraws the six
 * cells, and the sixth digit closes the dialog by itself. onDismiss then calls onRequestConnect
 * with a full six-digit id, or onCancel for anything shorter.
 */
package com.jalvalin.anyscreen.net;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvalin.anyscreen.R;
import com.jalvalin.anyscreen.application.Dbg;

import java.util.LinkedList;
import java.util.List;

public class ConnectDlg implements DialogInterface.OnDismissListener, View.OnClickListener{
    private View contentView;
    private Context context;
    private OnConnectListener onConnectListener;

    private ViewGroup vg_keyboard;
    private ViewGroup vg_input;

    private AlertDialog mDialog;
    /**
     * Digits typed so far, never more than six; written by onClick and read by onDismiss.
     */
    private StringBuilder mIdBuilder =new StringBuilder();
    /**
     * Bound to the Looper of the thread that constructs the dialog, so posted work runs there
     * after the current layout pass.
     */
    private Handler mHandler =new Handler();
    /**
     * The display cells in order: cell j shows character j of mIdBuilder.
     */
    private List<TextView> mNumberTextList =new LinkedList<>();

    public ConnectDlg(Context context) {
        this.context = context;
    }

    public void show(){
        contentView= LayoutInflater.from(context).inflate(R.layout.dlg_connect,null);
        vg_input= contentView.findViewById(R.id.vg_input);
        vg_keyboard= contentView.findViewById(R.id.vg_keyboard);

        // Each pass adds an equal-weight cell and then a 1px grey separator, so six cells come out
        // with a separator after each one. Six matches the id length enforced in onClick and
        // onDismiss.
        for(int i=0;i<6;i++){
            TextView tvNumber =new TextView(context);
            tvNumber.setGravity(Gravity.CENTER);
            tvNumber.setTextColor(ContextCompat.getColor(context,R.color.colorAccent));
            tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);
            tvNumber.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT,1));
            View line =new View(context);
            line.setLayoutParams(new LinearLayout.LayoutParams(1,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            line.setBackgroundColor(0xFFC0C0C0);
            vg_input.addView(tvNumber);
            vg_input.addView(line);
            mNumberTextList.add(tvNumber);
        }


        mDialog=new AlertDialog.Builder(context)
                .setView(contentView)
                .setOnDismissListener(this)
                .create();
        mDialog.show();
        // The window is adjusted after show(): it is anchored to the bottom, spans the full width,
        // and drops the default background.
        Window window=mDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawable(null);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // the keyboard size is only known after layout
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                initKeyboard();
            }
        });
    }

    private void initKeyboard(){
        final int cols=3;
        final int rows=4;
        final int count=cols*rows;
        // The key size leaves a 1px gap between neighbours. For example, a 302px-wide container
        // gives (302 - 2) / 3 = 100px per key, and the height splits the same way with three gaps
        // over four rows.
        int width=(vg_keyboard.getWidth()-(cols-1)*1)/cols;
        int height=(vg_keyboard.getHeight()-(rows-1)*1)/rows;

        // This grey shows through the 1px gaps between keys as grid lines.
        vg_keyboard.setBackgroundColor(0xFFC0C0C0);
        Dbg.print("initKeyboard="+width,height);

        // The array order defines the key index stored as the tag: index 9 is the clear key and
        // index 11 is backspace.
        String texts[]=new String[]{"1","2","3","4","5","6","7","8","9","×","0","←"};

        for(int i=0;i<count;i++){
            TextView tvNumber =new TextView(context);
            tvNumber.setText(texts[i]);
            tvNumber.setGravity(Gravity.CENTER);
            tvNumber.setTextColor(0xFF404040);
            tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP,28);
            tvNumber.setBackgroundResource(R.drawable.selector_button_keyboard);
            LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(width,height);
            // Keys are placed by margin offsets. With width 100, key 4 sits in column 1 and row 1,
            // giving leftMargin 101 and topMargin height + 1.
            lp.leftMargin=i%cols*(width+1);
            lp.topMargin=i/cols*(height+1);
            tvNumber.setLayoutParams(lp);
            vg_keyboard.addView(tvNumber);
            // onClick reads this index back to decide what the key does.
            tvNumber.setTag(i);
            tvNumber.setOnClickListener(this);
        }
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal ends here, whether from the sixth digit or from backing out. Only an id
        // of exactly six characters becomes a connect request.
        String id=getConnectId();
        if(id!=null&& id.length()==6){
            if(onConnectListener!=null){
                onConnectListener.onRequestConnect(id);
            }
        }else{
            if(onConnectListener!=null){
                onConnectListener.onCancel();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int i= (int) v.getTag();
        // keys 0-8 and 10 are digits, 9 clears, 11 deletes the last digit
        if(i<9||i==10){
            // Keys 0–8 map to digits 1–9 and key 10 maps to 0. For example, key 4 appends "5".
            String s=String.valueOf((i==10)?0:i+1);
            // Digits beyond the sixth are ignored.
            if(mIdBuilder.length()<6){
                mIdBuilder.append(s);
            }
            // Reaching six digits closes the dialog, which hands the id over through onDismiss.
            if(mIdBuilder.length()==6&&mDialog!=null){
                mDialog.dismiss();
            }
        }else if(i==9){
            mIdBuilder.setLength(0);
        }else if(i==11){
            if(mIdBuilder.length()>0){
                mIdBuilder.deleteCharAt(mIdBuilder.length()-1);
            }
        }

        // All cells are redrawn from the builder and cells past its length are blanked, so clear
        // and backspace show up at once.
        for(int j = 0; j< mNumberTextList.size(); j++){
            TextView tv= mNumberTextList.get(j);
            if(j<mIdBuilder.length()){
                tv.setText(String.valueOf(mIdBuilder.charAt(j)));
            }else{
                tv.setText("");
            }
        }
    }

    private String getConnectId(){
        return mIdBuilder.toString();
    }

    public interface OnConnectListener{
        void onRequestConnect(String id);
        void onCancel();
    }
}
