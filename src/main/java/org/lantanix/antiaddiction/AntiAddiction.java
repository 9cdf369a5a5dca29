/*
 * Enforces play-time, night-curfew and spending limits on a game account as a Cordova plugin whose
 * JavaScript actions arrive through execute. Login loads or creates the account record in the
 * local database, reports an online event and starts a one-second Timer; each tick counts online
 * and trial seconds, persists them periodically and raises tip, curfew and real-name dialogs. The
 * Timer thread, OkHttp callback threads and the main thread share currAntiState, antiUserInfo,
 * userAge and canOnLineTime, mostly guarded by synchronized methods, while view work is posted to
 * the main thread. initAntiAddiction must run before loginAntiAddiction, because login
 * dereferences the objects it creates.
 */
package org.lantanix.antiaddiction;

import android.app.AlertDialog;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.slggames.hgsg.cn.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verify states are plain ints: 0 and 1 count online time, -1 and 2 count only trial time and
 * trigger the real-name dialog, and 0 and -1 are the ones whose on/off transitions are reported.
 */
public class AntiAddiction extends CordovaPlugin {
    private String APP_NAME = "";
    private final String reportOffOnLine = "offOnLine";
    private final String reportRealName = "realName";
    private final String reportRealNameState = "realNameState";
    /**
     * unAnti holds until the first login; resumeAntiTime returns both offAnti and stopAnti to
     * runAnti, and only runAnti lets a tick count time.
     */
    private enum antiState { unAnti, runAnti, stopAnti, offAnti};
    private antiState currAntiState = antiState.unAnti;
    private AntiUserInfo antiUserInfo = null;                           // 反沉迷类
    public AntiAddictionLogMA antiAddictionLogMA = null;                // 日志类处理
    private DatabaseHelper databaseHelper = null;                       // 数据库管理类
    private CallbackContext callbackContext = null;

    /**
     * Seconds since the last database write. Once it reaches AntiUtil.getAntiRunTaskTime() the
     * tick persists and resets it. Login sets it to that threshold, so the first tick after login
     * writes at once.
     */
    private int runDBTime = 0;

    /**
     * Recomputed from the birthday and festivalMap. A value of -1 makes the tick skip both the tip
     * dialogs and the curfew check.
     */
    private int canOnLineTime = 0;                                      // 可以上线的游戏时长
    /**
     * Stays at 100 until a birthday is parsed, so the under-18 curfew test fails and the account
     * is treated as an adult.
     */
    private int userAge = 100;
    /**
     * True while a real-name dialog is open or a check is pending. It keeps the per-second tick
     * from stacking dialogs, and is cleared by the cancel buttons or by the server reply.
     */
    private volatile boolean realNameShow = false;
    /**
     * Stays true until the tip's OK button is pressed, so only one time tip shows at a time.
     */
    private volatile boolean tipsShow = false;

    private ArrayList<AntiAddBuyBean> buyList = new ArrayList<>();
    /**
     * Replaced as a whole by updateFestival and read whenever canOnLineTime is recomputed.
     */
    private HashMap<String, Integer> festivalMap = new HashMap<>();     // 当年的节假日
    private ArrayList<AntiAddOnLineTipsBean> onLineTipsList = new ArrayList<>();

    /**
     * Default endpoints. pluginInitialize replaces all three when a base URL preference is set.
     */
    private String urlUpdatePath = "https://anti-addition.example/antiaddition/behavior/upload";
    private String urlCheckPath = "https://anti-addition.example/antiaddition/idcard/check";
    private String urlQueryPath = "https://anti-addition.example/antiaddition/idcard/query";

    /**
     * Overlay shown for unverified logins. It is removed by handler message 2 on the next login or
     * on successful verification.
     */
    private View mFloatingView = null;

    /**
     * Assigned on the UI thread when the overlay or dialog is built. Handler message 1 refreshes
     * them only while they are non-null.
     */
    private TextView textTime;
    private TextView textExpTime;
    private TextView textTimeMain;


    // 节假日更新
    private void updateFestival(String jsFestival){
        // The current year, turned into a string, selects the array inside the JSON. If that key
        // is missing, getJSONArray throws, the error goes to the stored callback, and the previous
        // map is kept. Success sends no result.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        try {
            festivalMap = AntiUtil.getFestivalMap(new JSONObject(jsFestival).getJSONArray(year + ""));
        } catch (JSONException jsonException) {
            callbackContext.error(jsonException.getMessage());
        }
    }

    // 用户登录时调用
    // 1, 先判断是否需要实名认证 2,再更新上线时间
    private synchronized void loginAntiAddiction(String userNumber, int userVerifyState, String birthDay, String piCard , String aiCard){
        // Login overwrites the identity fields first, because the age, allowance and record
        // lookups below all read them.
        antiUserInfo.userNumber = userNumber;
        antiUserInfo.userBirthDay = birthDay;
        antiUserInfo.userPiCard = piCard;
        antiUserInfo.userAiCard = aiCard;

        runDBTime = AntiUtil.getAntiRunTaskTime();   // 立刻更新一次

        userAge = AntiUtil.getUserRealAge(antiUserInfo.userBirthDay);                                       // 用户年龄
        canOnLineTime = AntiUtil.getCanOnLineTime(antiUserInfo.userBirthDay, festivalMap);    // 可以游戏的时长

        // 移除悬浮窗
        sendMessage(2, 0);

        // Verified branch. A stored record is reused; otherwise a fresh one is created and
        // written. The curfew check then runs straight away instead of waiting for a tick.
        if (userVerifyState == 1 || userVerifyState == 0){
            HashMap userInfo = databaseHelper.getAntiUserInfo(userNumber);
            // An empty map means the account has no row yet. loadUserNumberInfo initialises it,
            // and updateUserLoginInfo inserts it.
            if (userInfo.size() == 0){
                antiUserInfo.loadUserNumberInfo(userNumber);
                databaseHelper.updateUserLoginInfo(antiUserInfo);                   // 更新数据库状态
            }else{
                antiUserInfo.loadAntiUserInfo(userInfo);
            }
            // 判断是否可以登录
            youngManGameTimeDiff();
        }else{
            // Unverified accounts get the floating overlay with the trial countdown and a button
            // to start verification.
            showFloatingView();
            // 未实名认证
            HashMap userInfo = databaseHelper.getAntiUserInfo(userNumber);
            if (userInfo.size() == 0){
                antiUserInfo.loadUserNumberInfo(userNumber);
                databaseHelper.updateUserLoginInfo(antiUserInfo);
            }else{
                antiUserInfo.loadAntiUserInfo(userInfo);
            }
        }

        // Assigned after the record is loaded, so the caller's value wins over anything
        // loadAntiUserInfo may have set.
        antiUserInfo.userVerifyState = userVerifyState;
        // Only states 0 and -1 produce on/off reports. An online event (state 1) with a fresh
        // session string is queued, stored and uploaded.
        if (antiUserInfo.userVerifyState == 0 || antiUserInfo.userVerifyState == -1) {
            antiAddictionLogMA.addUnReportInfo(antiUserInfo);
            antiUserInfo.updateOnOffInfo(System.currentTimeMillis()/1000, 1, AntiUtil.createNewSessionStr());
            databaseHelper.updateLogOnOffInfo(antiUserInfo);
            reportToServer(antiAddictionLogMA.getOffOnInfoString(), reportOffOnLine, urlUpdatePath);
        }

        antiUserInfo.updateOnLineTime();
        databaseHelper.updateOnLineTime(antiUserInfo);

        // Only the first login creates the Timer. After that currAntiState is never unAnti again,
        // so later logins reuse the running Timer.
        if (currAntiState == antiState.unAnti){
            currAntiState = antiState.runAnti;
            antiTimer = new Timer();
            // Zero delay and a 1000 ms period. The first tick fires immediately on the Timer's own
            // background thread, which is why the tick method is synchronized.
            antiTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateOffLineAntiSQL();
                }
            },0,1000);
        }
    }

    private Timer antiTimer = null;
    private AlertDialog mCurfewAlert = null;

    /**
     * mCurfewAlert is read and written only on the UI thread, so at most one curfew dialog exists.
     * Its OK button is hidden and it ignores outside touches; hideCurfewAlert is the code path
     * that dismisses it.
     */
    private void showCurfewAlert(){
        cordova.getActivity().runOnUiThread(()->{
            if (mCurfewAlert != null) return ;
            mCurfewAlert = new AlertDialog.Builder(cordova.getContext()).create();
            mCurfewAlert.setCanceledOnTouchOutside(false);
            View view= View.inflate(cordova.getActivity(),R.layout.anti_tips_layout,null);
            TextView text = view.findViewById(R.id.textTips);
            text.setText("您的账号当前时间(22:00-8:00)不能进行游戏!");
            view.findViewById(R.id.buttonTipsOk).setVisibility(View.GONE);
            mCurfewAlert.setView(view);
            mCurfewAlert.show();
        });
    }

    private void hideCurfewAlert(){
        cordova.getActivity().runOnUiThread(()->{
            if (mCurfewAlert == null) return ;
            mCurfewAlert.dismiss();
            mCurfewAlert = null;
        });
    }

    /**
     * The trial allowance in seconds, 3600, shared by the tick's dialog trigger and the countdown
     * text.
     */
    private final int expTime = 60 * 60;                    // 体验时间 60 * 60

    /**
     * Uses the device's local hour. Play is allowed for hours 8 through 21: at 21:59 the hour is
     * 21 and play is allowed, at 22:00 or 07:59 the curfew dialog shows. All other accounts have
     * any curfew dialog hidden.
     */
    private void youngManGameTimeDiff(){
        // 这里判断的是 已实名 , 且年龄< 18
        if (antiUserInfo.userVerifyState == 0 && userAge < 18){
            SimpleDateFormat formatter = new SimpleDateFormat("HH");
            String dateString = formatter.format(new Date());
            int hours = Integer.parseInt(dateString);
            // 不能玩的时间 [22:00 - 8:00]
            if (hours < 22 && hours >= 8){
                hideCurfewAlert();
            } else {
                showCurfewAlert();
            }
        } else {
            hideCurfewAlert();
        }
    }

    // 购买前调用
    private synchronized void userPurchaseCheck(float consumer){
        if ( currAntiState == antiState.runAnti) {
            // 检测用户是否实名认证, 如果未实名认证,不能购买
            if (antiUserInfo.userVerifyState == -1 || antiUserInfo.userVerifyState == 2){
                showSystemRealTimeDialog(true);
                notifyClientMessage(PluginResult.Status.ERROR, 1000,"没有实名认证");
                return ;
            }

            AntiAddBuyBean antiAddBuyBean = AntiUtil.getAntiAddBuyBean(antiUserInfo.userBirthDay, buyList);
            if (antiAddBuyBean != null) {
                // For a bean whose single limit is 50 and total limit is 200, a purchase of 60
                // gives error 1001. A purchase of 40 with a stored total of 210 gives error 1002.
                // The stored total is compared without adding the new amount.
                if (consumer > antiAddBuyBean.oneConsumer){
                    sendMessage(3, "单笔充值超过上限");
                    notifyClientMessage(PluginResult.Status.ERROR,1001,"单笔超过上限");
                    return ;
                }else{
                    if (antiUserInfo.totalConsumer > antiAddBuyBean.totalConsumer) {
                        sendMessage(3, "本周累计充值超过上限");
                        notifyClientMessage(PluginResult.Status.ERROR,1002,"本周累计超过上限");
                        return ;
                    }
                }
            }
        }
        notifyClientMessage(PluginResult.Status.OK,0,"可以购买");
    }

    /**
     * Records a completed purchase only while timing runs. The week and total fields are persisted
     * together, and nothing is reported back to the client.
     */
    private synchronized void userBuyAntiAddiction(float consumer){
        if ( currAntiState != antiState.runAnti) {
            return ;
        }
        antiUserInfo.updateUserConsumer(consumer);
        databaseHelper.updateConsumerInfo(antiUserInfo.userNumber, antiUserInfo.consumerWeek, antiUserInfo.totalConsumer);
    }

    // 暂停计时(进入后台)
    private synchronized void pauseAntiTime(){
        if (currAntiState == antiState.runAnti){
            if (antiUserInfo.userVerifyState == 0 || antiUserInfo.userVerifyState == -1){
                currAntiState = antiState.offAnti;
                antiUserInfo.updateOnOffInfo(System.currentTimeMillis()/1000, 0, AntiUtil.getSession());
                // The log takes 0 for state 0 and 2 for state -1.
                int userreal = (antiUserInfo.userVerifyState == 0)?0:2;
                antiAddictionLogMA.addLoginoutInfoToList(antiUserInfo.antiSession, antiUserInfo.antiOnOffState, antiUserInfo.antiOnOffTime, userreal, antiUserInfo.userPiCard);
                databaseHelper.updateLogOnOffInfo(antiUserInfo);
                reportToServer(antiAddictionLogMA.getOffOnInfoString(), reportOffOnLine, urlUpdatePath);
            }
        }
    }

    // 恢复计时(后台切到前台)
    private synchronized void resumeAntiTime(){
        // A new session string is created for each return to the foreground, so every pause/resume
        // pair is logged as a separate session.
        if (currAntiState == antiState.offAnti){
            if (antiUserInfo.userVerifyState == 0 || antiUserInfo.userVerifyState == -1){
                antiUserInfo.updateOnOffInfo(System.currentTimeMillis()/1000, 1, AntiUtil.createNewSessionStr());
                int userreal = (antiUserInfo.userVerifyState == 0)?0:2;
                antiAddictionLogMA.addLoginoutInfoToList(antiUserInfo.antiSession, antiUserInfo.antiOnOffState, antiUserInfo.antiOnOffTime, userreal, antiUserInfo.userPiCard);
                databaseHelper.updateLogOnOffInfo(antiUserInfo);
                reportToServer(antiAddictionLogMA.getOffOnInfoString(), reportOffOnLine, urlUpdatePath);
            }
        }
        // Checked after the reporting block so both offAnti and stopAnti resume counting, whatever
        // the verify state.
        if (currAntiState == antiState.offAnti || currAntiState == antiState.stopAnti){
            currAntiState = antiState.runAnti;
        }
    }

    private void beginAntiTime(){
    }

    // 向服务器报告时
    private void reportToServer(String contentStr, String retId , String url){
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType,contentStr);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("lantanix-app-name", APP_NAME)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Only real-name failures are surfaced, and they clear realNameShow so the dialog
                // can open again. Failed on/off uploads are silent and leave the queued log
                // entries uncleared.
                if (retId.equals(reportRealName)){
                    sendMessage(3, "实名认证失败");
                    realNameShow = false;
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200){
                    // An empty body becomes null JSON, which the status helpers treat as failure.
                    JSONObject outObj = responseStringToJSONObject(response.body().string());
                    if (retId.equals(reportOffOnLine)) {
                        // The queued on/off log is cleared only when the server answers with
                        // errmsg equal to OK, so unacknowledged entries are resent with the next
                        // report.
                        if (getLoginOutStatus(outObj)){
                            antiAddictionLogMA.clearArrayList();
                        }
                    } else if (retId.equals(reportRealName) || retId.equals(reportRealNameState)){
                        // Locks the plugin instance so these updates cannot interleave with a
                        // timer tick or a purchase check.
                        synchronized (AntiAddiction.this) {
                            // 添加信息到本地账户
                            HashMap<String, String> realNameResult = getRealNameResultStatus(outObj);
                            boolean verified = false;
                            // Both keys exist only when errmsg was OK and the status and pi fields
                            // were both read.
                            if (realNameResult.containsKey("status") && realNameResult.containsKey("pi")){
                                int status = Integer.parseInt(realNameResult.get("status"));
                                String piCard = realNameResult.get("pi");

                                // The birthday is derived from userIdCard, which the name-card
                                // dialog fills before sending a check.
                                antiUserInfo.userBirthDay = AntiUtil.getBirthDayByIdCard(antiUserInfo.userIdCard);
                                userAge = AntiUtil.getUserRealAge(antiUserInfo.userBirthDay);

                                // 更新pi的值
                                antiUserInfo.updateUserRealName(antiUserInfo.userAiCard, piCard);
                                // Only statuses 0 and 1 count as verified. The state is persisted,
                                // the overlay is removed, the allowance is recomputed and the
                                // dialog guard is cleared.
                                if (status == 0 || status == 1){
                                    antiUserInfo.updateUserRealName(piCard, status);
                                    databaseHelper.updateRealNameState(antiUserInfo);
                                    verified = true;

                                    sendMessage(2, 0);
                                    canOnLineTime = AntiUtil.getCanOnLineTime(antiUserInfo.userBirthDay, festivalMap);
                                    realNameShow = false;
                                    sendMessage(3, "实名认证成功");
                                }
                            }
                            // A failed status-query reply stays silent. Only an interactive check
                            // shows the failure toast.
                            if (!verified && retId.equals(reportRealName)){
                                realNameShow = false;
                                sendMessage(3, "实名认证失败");
                            }
                        }
                    }
                }else{
                    // The body is closed, then the reply is routed through onFailure so a non-200
                    // reply is handled like a network error.
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    // 获取登出状态
    private boolean getLoginOutStatus(JSONObject outObj){
        if (outObj != null){
            try{
                if(outObj.get("errmsg").equals("OK")){
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // 获取实名认证状态
    // errmsg --- status  pi
    private HashMap<String, String> getRealNameResultStatus(JSONObject outObj){
        // If status is read but pi is missing, the map holds only status. The caller needs both
        // keys, so that reply counts as a failure.
        HashMap<String, String> retVal = new HashMap<>();
        if (outObj != null){
            try{
                if(outObj.get("errmsg").equals("OK")){
                    retVal.put("status", outObj.getString("status"));
                    retVal.put("pi", outObj.getString("pi"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retVal;
    }

    // 更新数据库
    private synchronized void updateOffLineAntiSQL(){
        // Runs once per second on the Timer thread. Online time grows only for verified states 0
        // and 1, while trial time grows for every state.
        if (currAntiState == antiState.runAnti){
            // 对实名认证和年龄判断登录
            if (antiUserInfo.userVerifyState == 0 || antiUserInfo.userVerifyState == 1){
                antiUserInfo.userOnLineTime++;
            }
            antiUserInfo.userExpTime++;
            runDBTime++;
            if (runDBTime >= AntiUtil.getAntiRunTaskTime()){
                antiUserInfo.updateOnLineTime();
                databaseHelper.updateOnLineTime(antiUserInfo);
                // If the persisted update leaves online time at zero, the daily allowance is
                // recomputed from the birthday and holidays.
                if (antiUserInfo.userOnLineTime == 0){
                    canOnLineTime = AntiUtil.getCanOnLineTime(antiUserInfo.userBirthDay, festivalMap);
                }
                runDBTime = 0;
            }
            // 未实名认证的
            if (antiUserInfo.userVerifyState == -1 || antiUserInfo.userVerifyState == 2){
                // When an unverified account's trial time reaches 3600 s, a real-name dialog
                // without the cancel layout is requested. realNameShow keeps later ticks from
                // opening more.
                if (antiUserInfo.userExpTime >= expTime){
                    showSystemRealTimeDialog(false);
                }
            }
            if (canOnLineTime != -1){
                showOnLineTipsDialog();
                youngManGameTimeDiff();
            }
            Log.v("anti", "在线时间" + antiUserInfo.userOnLineTime);
            // Message 1 makes the main-thread handler redraw the trial countdown.
            sendMessage(1, antiUserInfo.userOnLineTime);
        }
    }

    private JSONObject responseStringToJSONObject(String res){
        JSONObject json = null;
        // An empty string or malformed JSON both give null, logging only the parse error.
        if(!res.isEmpty()) {
            try {
                json = new JSONObject(res);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * what codes: 1 redraws the countdown, 2 removes the overlay, 3 shows obj as a toast. Posting
     * through the handler lets timer and network threads touch views.
     */
    private void sendMessage(int index, Object msg){
        Message message = new Message();
        message.what = index;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * Formats the remaining trial time as 00:MM:SS. The remainder is below 3600, so the hour part
     * is always 00. Example: trial time 3000 leaves 600 s, shown as 00:10:00; trial time 3541
     * leaves 59 s, shown as 00:00:59.
     */
    public String toStringTime(){
        if (antiUserInfo.userExpTime >= expTime){
            return "00:00:00";
        }else{
            int diftime = expTime - antiUserInfo.userExpTime;
            int minutes = diftime / 60;
            int sec = diftime % 60;
            String stringTime = ":";
            if (minutes < 10)
                stringTime += "0" + minutes;
            else
                stringTime += "" + minutes;
            stringTime += ":";
            if (sec < 10)
                stringTime += "0" + sec;
            else
                stringTime += "" + sec;
            return "00" + stringTime;
        }
    }

    public String getExpNextTime(){
        // DateFormat.format treats the resulting long as epoch milliseconds, so userExpDay and
        // EXP_PERIOD must both be in milliseconds.
        long nextExpDay = antiUserInfo.userExpDay + AntiUserInfo.EXP_PERIOD;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return "下次体验时间:" + sdf.format(nextExpDay);
    }

    /**
     * Bound to the main looper, so handleMessage always runs on the UI thread whichever thread
     * sent the message.
     */
    Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1){//刷新一次UI界面
                if (textTime != null){
                    textTime.setText(toStringTime());
                }
                if (textTimeMain != null){
                    textTimeMain.setText(toStringTime());
                }
            }else if (msg.what == 2){
                // 移除view
                if (mFloatingView != null){
                    // The overlay is detached from whatever parent addContentView gave it. A view
                    // that is already detached is left alone.
                    ViewGroup viewGroup = (ViewGroup)mFloatingView.getParent();
                    if (viewGroup != null){
                        viewGroup.removeView(mFloatingView);
                    }
                }
            }else if (msg.what == 3){
                //弹出提示
                Toast.makeText(cordova.getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Nothing is sent back to the client. The tier and tip lists are appended to, so calling this
     * twice duplicates their entries.
     */
    private void initAntiAddiction(int gameid, int channelid, String appid, CallbackContext callbackContext){
        AntiUtil.initAntiUtilInfo(gameid, channelid);
        AntiUtil.initAntiUtilUID(appid);
        antiUserInfo = new AntiUserInfo();
        antiAddictionLogMA = new AntiAddictionLogMA();

        // Three purchase tiers. In the last two the third argument is four times the second, for
        // example 50 and 200.
        buyList.add(new AntiAddBuyBean(8, 0, 0));
        buyList.add(new AntiAddBuyBean(16, 50, 50*4));
        buyList.add(new AntiAddBuyBean(18, 100, 100*4));

        // Tip thresholds are seconds of online time, for example 60 * 90 = 5400 for the 1.5 hour
        // tip. AntiUtil.getAntiAddOnLineTipsBean picks the entry that applies.
        onLineTipsList.add(new AntiAddOnLineTipsBean(60 * 60, "您账号今日在线时长已达到1小时", "累计达到3小时无法正常游戏", 1, 0));
        onLineTipsList.add(new AntiAddOnLineTipsBean(60 * 60 * 2, "您账号今日在线时长已达到2小时", "累计达到3小时无法正常游戏", 1, 0));
        onLineTipsList.add(new AntiAddOnLineTipsBean(60 * 60 * 3, "您账号今日在线时长已达到3小时", "请明日再来", 1, 1));
        onLineTipsList.add(new AntiAddOnLineTipsBean(60 * 60 * 1, "您账号今日在线时长已达到1小时", "累计达到1.5小时无法正常游戏", 0, 0));
        onLineTipsList.add(new AntiAddOnLineTipsBean(60 * 90, "您账号今日在线时长已达到1.5小时", "请明再来", 0, 1));
    }

    public AntiAddiction() {
    }

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        // Read from the Cordova preferences and trimmed before being sent as a request header.
        this.APP_NAME = webView.getPreferences().getString("lantanix_app_name", "");
        this.APP_NAME = APP_NAME.trim();
        String antiUrl = webView.getPreferences().getString("lantanix_anti_addiction_url", "");
        // A base URL preference replaces all three endpoints. A base ending in /api gives
        // /api/idcard/check for the check endpoint.
        if (!antiUrl.isEmpty()) {
            urlUpdatePath = antiUrl + "/behavior/upload";
            urlCheckPath = antiUrl + "/idcard/check";
            urlQueryPath = antiUrl + "/idcard/query";
        }
        // 开启数据库
        databaseHelper = new DatabaseHelper(cordova.getActivity(), "anti_bd", null, 1);
        // The database is opened when the plugin loads, before any action, so login can read
        // records immediately.
        databaseHelper.initAntiDB(databaseHelper.getWritableDatabase());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 停止计时
        if (antiTimer != null){
            // Only the timer is stopped; currAntiState and the stored account data stay as they
            // are.
            antiTimer.cancel();
        }
    }

    private void showFloatingView(){
        cordova.getActivity().runOnUiThread(()->{
            // Each call inflates a new overlay and replaces mFloatingView. It is placed at 10, 100
            // from the top-left of the activity content.
            mFloatingView = LayoutInflater.from(cordova.getActivity()).inflate(R.layout.anti_float_layout, null);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 10;
            params.y = 100;
            textTimeMain = mFloatingView.findViewById(R.id.float_text_time_main);
            mFloatingView.findViewById(R.id.float_button).setOnClickListener(view -> {
                // Opens the real-name dialog with its cancel layout visible, because the player
                // chose to start verification.
                showSystemRealTimeDialog(true);
            });
            mFloatingView.findViewById(R.id.button_buy_test).setVisibility(View.GONE);
            mFloatingView.findViewById(R.id.button_buy_test).setOnClickListener(view -> {
                showTestBuyDialog();
            });
            cordova.getActivity().getWindow().addContentView(mFloatingView, params);
        });
    }

    private void showTestBuyDialog(){
        cordova.getActivity().runOnUiThread(()->{
            AlertDialog testBuyDialog = new AlertDialog.Builder(cordova.getContext()).create();
            testBuyDialog.setCanceledOnTouchOutside(false);
            View testBuyV= View.inflate(cordova.getActivity(),R.layout.anti_test_buy,null);
            EditText textBuyAmount = testBuyV.findViewById(R.id.textBuy);
            testBuyV.findViewById(R.id.butBuy).setOnClickListener(view -> {
                // An empty or non-numeric amount makes parseInt throw inside the click handler.
                int buyAmount = Integer.parseInt(textBuyAmount.getText().toString().trim());
                userBuyAntiAddiction(buyAmount);
            });
            testBuyV.findViewById(R.id.butClose).setOnClickListener(view -> {
                testBuyDialog.dismiss();
            });
            testBuyDialog.setView(testBuyV);
            testBuyDialog.show();
        });
    }

    // 游戏时间提醒
    private void showOnLineTipsDialog(){
        if (tipsShow){
            return ;
        }
        // Runs on the Timer thread. tipsShow is set whenever a tip applies, but the dialog is
        // built only for verified states 0 and 1.
        AntiAddOnLineTipsBean liveTipsBean = AntiUtil.getAntiAddOnLineTipsBean(antiUserInfo.userOnLineTime, onLineTipsList);

        if (liveTipsBean != null){
            tipsShow = true;
            if (antiUserInfo.userVerifyState == 0 || antiUserInfo.userVerifyState == 1) {
                cordova.getActivity().runOnUiThread(() -> {
                    AlertDialog tipsTimeDialog = new AlertDialog.Builder(cordova.getContext()).create();
                    tipsTimeDialog.setCanceledOnTouchOutside(false);
                    View view = View.inflate(cordova.getActivity(), R.layout.anti_tips_layout, null);
                    // With maxTime equal to 1 the OK button is hidden, so the dialog cannot be
                    // closed and tipsShow stays true.
                    if (liveTipsBean.maxTime == 1) {
                        view.findViewById(R.id.buttonTipsOk).setVisibility(View.GONE);
                    }
                    TextView text = view.findViewById(R.id.textTips);
                    text.setText(AntiUtil.getTimeOutTips(liveTipsBean));
                    view.findViewById(R.id.buttonTipsOk).setOnClickListener((objView) -> {
                        tipsTimeDialog.dismiss();
                        tipsShow = false;
                    });
                    tipsTimeDialog.setView(view);
                    tipsTimeDialog.show();
                });
            }
        }
    }

    /**
     * The check-and-set of realNameShow is synchronized because both the Timer thread and click
     * handlers call this.
     */
    private synchronized void showSystemRealTimeDialog(boolean hasClose){
        if (realNameShow){
            return ;
        }
        realNameShow = true;

        cordova.getActivity().runOnUiThread(()->{
            AlertDialog systemRealTimeDialog = new AlertDialog.Builder(cordova.getContext()).create();
            systemRealTimeDialog.setCanceledOnTouchOutside(false);
            View sysRealTimeV= View.inflate(cordova.getActivity(),R.layout.anti_realtime_layout,null);
            // Keeping these references lets handler message 1 update the countdown while the
            // dialog is open.
            textTime = sysRealTimeV.findViewById(R.id.float_text_time);
            textExpTime = sysRealTimeV.findViewById(R.id.text_expday_day);
            textExpTime.setText(getExpNextTime());

            //取消
            LinearLayout buttonfail = sysRealTimeV.findViewById(R.id.buttonfail);
            // INVISIBLE keeps the cancel layout's space in the layout but hides it from the
            // player.
            if (!hasClose){
                buttonfail.setVisibility(View.INVISIBLE);
            }
            buttonfail.setOnClickListener( (view)->{
                realNameShow = false;
                systemRealTimeDialog.dismiss();
            });
            //取消按钮
            sysRealTimeV.findViewById(R.id.buttonfailClose).setOnClickListener( (view)->{
                realNameShow = false;
                systemRealTimeDialog.dismiss();
            });
            // 确定
            sysRealTimeV.findViewById(R.id.buttonOk).setOnClickListener( (view)->{
                // realNameShow is not cleared here. It stays set through the name-card dialog
                // until that dialog is cancelled or the server answers.
                systemRealTimeDialog.dismiss();
                showSystemNameCardsDialog();
            });
            systemRealTimeDialog.setView(sysRealTimeV);
            systemRealTimeDialog.show();
        });
    }

    private void showSystemNameCardsDialog(){
        cordova.getActivity().runOnUiThread(()->{
            AlertDialog systemNameCardsDialog = new AlertDialog.Builder(cordova.getContext()).create();
            systemNameCardsDialog.setCanceledOnTouchOutside(false);
            View sysNameCardsV= View.inflate(cordova.getActivity(),R.layout.anti_realname_layout,null);
            EditText editName = sysNameCardsV.findViewById(R.id.editName);
            EditText editCard = sysNameCardsV.findViewById(R.id.editCard);
            sysNameCardsV.findViewById(R.id.buttonfail).setOnClickListener((objView)->{
                systemNameCardsDialog.dismiss();
                realNameShow = false;
            });
            sysNameCardsV.findViewById(R.id.buttonfailClose).setOnClickListener((objView)->{
                systemNameCardsDialog.dismiss();
                realNameShow = false;
            });
            Button buttonOk = sysNameCardsV.findViewById(R.id.buttonOk);
            buttonOk.setOnClickListener( (view)->{
                String genName = editName.getText().toString().trim();
                String genCard = editCard.getText().toString().trim();
                // Both fields must be non-blank. Otherwise a toast shows and the dialog stays
                // open.
                if (!genName.isEmpty() && !genCard.isEmpty()) {

                    systemNameCardsDialog.dismiss();

                    antiUserInfo.userIdCard = genCard;
                    // The aiCard is derived from the entered ID card before the request is built,
                    // because the payload includes it.
                    antiUserInfo.userAiCard = AntiUtil.createUserAiCard(antiUserInfo.userIdCard);
                    // 输入值需转义后再拼入JSON
                    String reportContent = "{\"accountID\":" + JSONObject.quote(antiUserInfo.userNumber) + " ,\"realName\":" + JSONObject.quote(genName) + ",\"idCard\":" + JSONObject.quote(genCard) + ",\"aiCard\":" + JSONObject.quote(antiUserInfo.userAiCard) + "}";
                    // The reply is handled asynchronously in reportToServer, which either reports
                    // verification success or clears realNameShow.
                    reportToServer(reportContent, reportRealName, urlCheckPath);
                }else{
                    Toast.makeText(cordova.getActivity(), "姓名和身份证号不能为空", Toast.LENGTH_LONG).show();
                }
            });
            systemNameCardsDialog.setView(sysNameCardsV);
            systemNameCardsDialog.show();
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored for every call, so the next notifyClientMessage answers whichever action came
        // last.
        this.callbackContext = callbackContext;

        if (action.equals("initAntiAddiction")) {
            // Numeric arguments arrive as strings. Non-numeric text throws NumberFormatException
            // out of execute.
            int initGameId = Integer.parseInt(args.getString(0));
            int initChannelId = Integer.parseInt(args.getString(1));
            String initAppid = args.getString(2);
            initAntiAddiction(initGameId, initChannelId, initAppid, callbackContext);
            return true;
        }else if (action.equals("beginAntiTime")){
            beginAntiTime();
            return true;
        }else if (action.equals("pauseAntiTime")){
            pauseAntiTime();
            return true;
        }else if (action.equals("resumeAntiTime")){
            resumeAntiTime();
            return true;
        }else if (action.equals("loginAntiAddiction")){
            String userNumber = args.getString(0);
            String userVerifyState = args.getString(1);
            String birthDay = args.getString(2);
            String piCard = args.getString(3);
            String aiCard = args.getString(4);
            loginAntiAddiction(userNumber, Integer.parseInt(userVerifyState), birthDay, piCard, aiCard);
            return true;
        }else if (action.equals("updateFestival")) {
            String festivalJsonStr = args.getString(0);
            updateFestival(festivalJsonStr);
            return true;
        }else if (action.equals("userBuyAntiAddiction")) {
            int userBuy = Integer.parseInt(args.getString(0));
            userBuyAntiAddiction(userBuy);
            return true;
        }else if (action.equals("userPurchaseCheck")) {
            int userBuy = Integer.parseInt(args.getString(0));
            userPurchaseCheck(userBuy);
            return true;
        }
        // Returning false makes Cordova report the action as unknown.
        return false;
    }

    // 响应客户端
    private void notifyClientMessage(PluginResult.Status status, int intVal, String strVal){
        // Wraps the code and message as a two-part multipart result, for example 1001 plus the
        // over-limit text. The context is cleared after sending, so each execute gets at most one
        // answer.
        PluginResult notifyM1 = new PluginResult(status, intVal);
        PluginResult notifyM2 = new PluginResult(status, strVal);
        PluginResult notifyResult = new PluginResult(status, Arrays.asList(notifyM1, notifyM2));
        if (callbackContext != null){
            callbackContext.sendPluginResult(notifyResult);
            callbackContext = null;
        }
    }
}
