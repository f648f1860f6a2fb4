/*
 * Unlocks the app with a per-device key: it shows the device id, compares a typed key with
 * SystemUtils.calcKey for that id, and on a match saves the key and marks the app registered. When
 * the app is already registered, the key field is read-only and shows the saved key. While
 * unregistered and resumed, it watches the clipboard and copies any 32-character hex string on it
 * into the key field.
 */
package com.jalvalin.anyscreen.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvalin.anyscreen.R;
import com.jalvalin.anyscreen.util.ShowUtils;
import com.jalvalin.anyscreen.util.SystemUtils;
import com.jalvalin.anyscreen.util.TextUtils;

public class RegisterActivity extends BaseActivity implements ClipboardManager.OnPrimaryClipChangedListener {
    private TextView tv_device_id,tv_msg,tv_contact;
    private EditText et_key;
    private Button bn_copy_device_id,bn_copy_key,bn_register;


    @Override
    protected int bindLayout() {
        return R.layout.activity_register;
    }

    @Override
    protected void initView(View view) {
        tv_device_id= $(R.id.tv_device_id);
        tv_msg= $(R.id.tv_msg);
        tv_contact= $(R.id.tv_contact);
        et_key= $(R.id.et_key);

        bn_copy_device_id= $(R.id.bn_copy_device_id);
        bn_copy_key= $(R.id.bn_copy_key);
        bn_register= $(R.id.bn_register);
    }

    @Override
    protected void initData(Context mContext) {
        bn_copy_device_id.setOnClickListener(this);
        bn_copy_key.setOnClickListener(this);
        bn_register.setOnClickListener(this);

        // Registered shows the saved key read-only with a copy button; unregistered shows an
        // editable field with the register button.
        if(SystemUtils.isRegistered()){
            bn_register.setVisibility(View.GONE);
            bn_copy_key.setVisibility(View.VISIBLE);
            et_key.setFocusable(false);
            et_key.setEnabled(false);
            et_key.setText(SystemUtils.readKey(this));
            tv_msg.setVisibility(View.VISIBLE);
        }else{
            tv_msg.setVisibility(View.GONE);
            bn_register.setVisibility(View.VISIBLE);
            bn_copy_key.setVisibility(View.GONE);
            et_key.setFocusable(true);
            et_key.setEnabled(true);
        }
        tv_device_id.setText(SystemUtils.getDeviceId(this));
        tv_contact.setText("购买key请联系QQ:123456789  微信:seller_example");
    }

    @Override
    protected void viewClick(View v) {
        switch (v.getId()){
            case R.id.bn_copy_device_id:
                if(copyToClipboard(tv_device_id.getText()))
                    ShowUtils.msgBox( "复制成功");
                else
                    ShowUtils.msgBox( "复制失败");
                break;

            case R.id.bn_copy_key:
                if(copyToClipboard(et_key.getText()))
                    ShowUtils.msgBox( "复制成功");
                else
                    ShowUtils.msgBox( "复制失败");
                break;

            case R.id.bn_register:
                register();
                break;
        }
    }

    private void register(){
        // Surrounding whitespace is trimmed, and the expected key is recomputed from the device id
        // on each attempt.
        String key=et_key.getText().toString().trim();
        String rightKey= SystemUtils.calcKey(this,SystemUtils.getDeviceId(this));
        if(TextUtils.equalsValue(key,rightKey)){
            SystemUtils.saveKey(this,key);
            SystemUtils.setRegistered(true);
            ShowUtils.msgBox("注册成功，建议保存key到备忘录");
            // Closes on success; a wrong key leaves the field as typed.
            this.finish();
        }else{
            ShowUtils.msgBox("key无效");
        }
    }

    private boolean copyToClipboard(CharSequence text){
        boolean result=false;
        try {
            // Uses the text-only android.text.ClipboardManager API, and any exception turns into a
            // false result and a failure message.
            android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // 将文本内容放到系统剪贴板里。
            cm.setText(text);
            result=true;
        }catch (Exception e){
            //ignore
        }
        return result;
    }

    private String getClipboardText(){
        try {
            android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // 获得剪贴板中的内容。
            if (cm.getText() != null)
                return cm.getText().toString().trim();
        }catch (Exception e){
            //ignore
        }
        // Returns an empty string when the clipboard holds no text or access fails, never null.
        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens only while unregistered and resumed; the one-off check also picks up text copied
        // while the screen was paused.
        if(!SystemUtils.isRegistered()) {
            monitorClipboard();
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).addPrimaryClipChangedListener(this);
        }
    }

    @Override
    protected void onPause() {
        // Removed even when onResume did not add it.
        super.onPause();
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(this);
    }

    private void monitorClipboard(){
        String md5=getClipboardText();
        // A qualifying clipboard value overwrites whatever is already typed in the field.
        if(md5!=null&&isMd5(md5)){
            et_key.setText(md5);
        }
    }

    /**
     * Example: 32 characters of 0-9 and a-f in either case pass; 31 characters, or a 'g' anywhere,
     * fail.
     */
    private boolean isMd5(String md5){
        boolean result=false;
        if(md5.length()==32){
            String[] hexChars=new String[]{"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f"};
            String lowerMd5=md5.toLowerCase();
            for(int i=0;i<lowerMd5.length();i++){
                // Each single character is looked up in the 16 lowercase hex digits joined into
                // one string.
                if(!android.text.TextUtils.join("",hexChars).contains(lowerMd5.substring(i,i+1))){
                    return result;
                }
            }
            result=true;
        }
        return result;
    }

    @Override
    public void onPrimaryClipChanged() {
        // Called only between onResume and onPause while unregistered, since that is when the
        // listener is attached.
        monitorClipboard();
    }


}
