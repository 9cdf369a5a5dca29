/*
 * Buffers login and logout records in memory and turns them into one JSON report tagged with
 * AntiUtil's game and channel ids. Callers add records, read the report, then clear the buffer.
 * Adding, reading and clearing all lock the same instance, so the list is never read while an
 * entry is half added.
 */
package org.lantanix.antiaddiction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 待上报的上下线记录
public class AntiAddictionLogMA {
    /**
     * Each entry is {session, state, time, ct, pi} in that order, and getOffOnInfoString reads the
     * fields back by index.
     */
    private final ArrayList<Object[]> loginoutList = new ArrayList<>();

    // state: 1上线 0下线, time: 秒, ct: 0已实名 2游客
    public synchronized void addLoginoutInfoToList(String session, int state, long time, int ct, String pi){
        loginoutList.add(new Object[]{session, state, time, ct, pi});
    }

    // 上次运行结束时仍为上线状态, 补一条下线记录
    public void addUnReportInfo(AntiUserInfo userInfo){
        if (userInfo.antiOnOffState == 1){
            // ct is 0 only for verify state 0; every other state, including -1 for unverified, is
            // reported as 2.
            addLoginoutInfoToList(userInfo.antiSession, 0, System.currentTimeMillis()/1000,
                    userInfo.userVerifyState == 0 ? 0 : 2, userInfo.userPiCard);
        }
    }

    public synchronized String getOffOnInfoString(){
        JSONObject report = new JSONObject();
        try {
            JSONArray collections = new JSONArray();
            for (int i = 0; i < loginoutList.size(); i++){
                Object[] info = loginoutList.get(i);
                // no numbers the records from 1 in list order; si, bt, ot, ct and pi carry the
                // session, state, time, ct and pi.
                collections.put(new JSONObject().put("no", i + 1).put("si", info[0]).put("bt", info[1])
                        .put("ot", info[2]).put("ct", info[3]).put("pi", info[4]));
            }
            report.put("gameId", AntiUtil.gameId);
            report.put("channelId", AntiUtil.channelId);
            report.put("collections", collections);
        } catch (JSONException e) {
            // On a JSON error the partly filled report is still returned.
            e.printStackTrace();
        }
        return report.toString();
    }

    public synchronized void clearArrayList(){
        loginoutList.clear();
    }
}
