/*
 * Pulls lists out of server JSON replies that carry a boolean result and a payload: event dates
 * from a payload array, and event records from payload.history_list mapped onto ItemEventInfo with
 * Gson. Both public methods return an empty list rather than null when result is false, the JSON
 * is malformed or an expected key is missing. They also skip array elements that are not JSON
 * objects.
 */
package com.xm.adorcam.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.xm.adorcam.entity.ItemEventInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件工具类
 */
public class PayloadUtils {
    /**
     * Each element must hold an event_date string; elements without one are left out, so the list
     * can be shorter than the array.
     */
    public static List<String> getEventExistDate(String res){
        List<String> dateStr = new ArrayList<>();
        JSONArray array = getPayloadJsonArray(res);
        if (array != null && array.length() > 0){
            int size = array.length();
            for (int i=0; i<size; i++){
                try {
                    JSONObject obj = array.getJSONObject(i);
                    String date = obj.getString("event_date");
                    dateStr.add(date);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return dateStr;
    }

    /**
     * The envelope is read inside a catch of any Exception, so a missing payload or history_list
     * just yields an empty list.
     */
    public static ArrayList<ItemEventInfo> getEventItems(String str){
        JSONArray array = null;
        try {
            JSONObject obj = new JSONObject(str);
            boolean b = obj.getBoolean("result");
            if(b){
                JSONObject payload = obj.getJSONObject("payload");
                array = payload.getJSONArray("history_list");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<ItemEventInfo> data = new ArrayList<>();
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Maps snake_case JSON keys onto camelCase field names; for example, a key start_time
        // fills a field named startTime.
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = gsonBuilder.create();

        if (array != null && array.length() > 0){
            int size = array.length();
            for (int i=0; i<size; i++){
                try {
                    // Each element is turned back into text for Gson. A Gson parse error is not
                    // caught by this JSONException handler and reaches the caller.
                    ItemEventInfo info = gson.fromJson(array.getJSONObject(i).toString(), ItemEventInfo.class);
                    data.add(info);
                } catch (JSONException e) {
                    AppLog.log(e);
                }
            }
        }
        return data;
    }

    /**
     * Returns null rather than an empty array when result is false or the text fails to parse,
     * which is why getEventExistDate checks for null.
     */
    private static JSONArray getPayloadJsonArray(String res){
        try {
            JSONObject obj = new JSONObject(res);
            boolean b = obj.getBoolean("result");
            if(b){
                return obj.getJSONArray("payload");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
