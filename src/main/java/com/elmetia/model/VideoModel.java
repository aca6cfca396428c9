/*
 * Describes one video from two sources: fromJSON reads video_id plus token and key (taken from
 * source_data when present) from a server object, then parses jsonStr for local file details, play
 * urls, thumbnail and sign type. toJson writes those local fields back under the same keys the
 * jsonStr branch reads, so its output can be passed as jsonStr later. getThumbnailSource and
 * getResolution derive display data from thumbnailUrl and path.
 */
package com.elmetia.model;

import android.annotation.TargetApi;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.core.BaseModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoModel implements BaseModel,MediaSource,TopicSummaryModel{

    public String token;
    
    public String key;
    
    public int videoId;
    
    public String path;
    
    public String title;
    
    public String mimeType;
    
    public long size;
    
    public long duration;
    
    public String originalId;
    
    public Uri uri;
    
    public boolean enabled;

    public String thumbnailUrl;
    
    public long timestamp;
    

    public String signType;//签名方式
    
    //视频链接列表
        public static class   VideoUrl{
        public String url; 
        public String qName;
    }
    /**
     * fromJSON appends to this list without clearing it, so parsing twice into one instance
     * duplicates entries.
     */
    public ArrayList<VideoUrl> urls = new ArrayList<VideoUrl>();
    
    public JSONObject rawJson;
    
    @Override
    public void fromJSON(JSONObject json, String jsonStr) {
        if(json != null){
            videoId = json.optInt("video_id");
            JSONObject source_data = json.optJSONObject("source_data");
            if(source_data != null){
                token = source_data.optString("token");
                key = source_data.optString("key");
            }else{
                token = json.optString("token");
                key = json.optString("key");
            }
        }

        // Runs even when json is null; when a string is given, its videoId replaces the one read
        // from json, becoming 0 if the string has no videoId key.
        if (!TextUtils.isEmpty(jsonStr))
            try {
                JSONObject object = new JSONObject(jsonStr);
                path = object.optString("path");
                duration = object.optLong("duration");
                originalId = object.optString("origId");
                size = object.optLong("size");
                title = object.optString("title");
                mimeType = object.optString("mimeType");
                enabled = object.optBoolean("isEnabled");
                // uri points into the external MediaStore video table by appending originalId, and
                // stays unset when no origId is present.
                if (!TextUtils.isEmpty(originalId))
                    uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, originalId);
                JSONArray array = object.optJSONArray("urls");
                for (int i = 0;array != null && i<array.length();i++) {
                    JSONObject obj = array.optJSONObject(i);
                    VideoUrl styleOpt = new VideoUrl();
                    styleOpt.qName = obj.optString("qName");
                    styleOpt.url = obj.optString("url");
                    urls.add(styleOpt);
                }
                videoId = object.optInt("videoId");
                thumbnailUrl = object.optString("thumbnailUrl");
                signType = object.optString("signType");
            } catch (JSONException e) {
                KTLog.e("KTVideoModel", "fromJSON failed", e);
            }
    }

    @Override
    public String getId() {
        // String concatenation turns a null originalId into the text null.
        return originalId+"";
    }

    public String getThumbnailSource() {
        // Prefers the remote thumbnail URL, falls back to the local path with a videothumbnail:
        // prefix, and gives null when neither is set.
        if (!TextUtils.isEmpty(thumbnailUrl))
            return thumbnailUrl;
        else if (!TextUtils.isEmpty(path))
            return "videothumbnail:" + path;
        return null;
    }

    @Override
    public String toJson() {
        // Only videos with a local path serialize; token and key are not written, so they come
        // back only from the server object.
        if (TextUtils.isEmpty(path))
            return null;
        JSONObject json = new JSONObject();
        try {
            json.put("duration", duration);
            json.put("origId", originalId);
            json.put("size", size);
            json.put("path", path);
            json.put("title", title);
            json.put("mimeType", mimeType);
            json.put("isEnabled",enabled);
            JSONArray array = new JSONArray();
            for (int i=0;i<urls.size();i++) {
                VideoUrl styleOpt = urls.get(i);
                JSONObject object = new JSONObject();
                object.put("url", styleOpt.url);
                object.put("qName",styleOpt.qName);
                array.put(object);
            }
            json.put("urls",array);
            json.put("videoId",videoId);
            json.put("thumbnailUrl",thumbnailUrl);
            json.put("signType",signType);
            return json.toString();
        } catch (JSONException e) {
            KTLog.e("KTVideoModel", "toJSON failed", e);
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public int[] getResolution() {
        if (TextUtils.isEmpty(path))
            return null;

        // Metadata is read from the local file at path, so a video known only by remote urls
        // yields null above.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        int videoWidth = 0, videoHeight = 0;

        String str = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        if (!TextUtils.isEmpty(str))
            videoWidth = Integer.parseInt(str);

        str = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        if (!TextUtils.isEmpty(str))
            videoHeight = Integer.parseInt(str);

        int angle = 0;
        str = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        if (!TextUtils.isEmpty(str))
            angle = Integer.parseInt(str);

        // Rotation of 90 or 270 swaps the sides, e.g. width 1920, height 1080 and rotation 90 give
        // {1080, 1920}; missing metadata leaves a side at 0.
        boolean b = angle == 90 || angle == 270;
        return new int[]{b ? videoHeight : videoWidth, b ? videoWidth : videoHeight};
    }

}
