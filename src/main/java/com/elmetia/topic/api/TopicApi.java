/*
 * Builds and sends the community's topic, reply, user, video, collection, notification and
 * moderation requests through NetRequestFactory. Most methods follow one order: create a request
 * for an endpoint path (plain via buildUrl, or via buildVersionedUrl with 3), add parameters,
 * optionally set an HTTP method code and a success parser, then pass the request to sendRequest
 * and return its int result. Some list calls also take RequestOptions and use
 * createRequestWithCache. The class keeps no state between calls; the outcome goes only to the
 * listener handed in. Paged lists send either cursor and count or pageindex and pagesize, and name
 * the JSON key that Pagination or KeyedArrayParser reads.
 */
package com.elmetia.topic.api;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.error.NetRequestFactory;
import com.elmetia.model.ActivityModel;
import com.elmetia.model.CommentModel;
import com.elmetia.model.Collection;
import com.elmetia.model.HotKeyword;
import com.elmetia.model.KeywordTip;
import com.elmetia.model.Pagination;
import com.elmetia.model.ReplyAnswerDetail;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.RolePermissions;
import com.elmetia.model.TopicItem;
import com.elmetia.model.TopicModel;
import com.elmetia.model.TopicWithLastReply;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoConfirmResult;
import com.elmetia.model.VideoModel;
import com.elmetia.model.VoteResult;
import com.elmetia.data.parser.KeyedArrayParser;

import java.util.ArrayList;

/**
 * Holds no fields and only static methods, so any call can be made from anywhere without setup;
 * each call builds a new KTNetRequest.
 */
public class TopicApi {
    /**
     * 从服务器获取话题信息列表
     */
    public static int listTopics(int category, int cursor, int count, NetRequestFactory.RequestOptions options, KTNetRequestAdapter listener) {
        // The false flag matches the other list and detail calls here, while the calls that
        // create, delete, like or moderate pass true. The RequestOptions value goes to the cached
        // factory variant.
        KTNetRequest request = NetRequestFactory.createRequestWithCache(ApiUrls.buildVersionedUrl("game/topic/list", 3), false, options, listener);
        request.addParameter("cursor", String.valueOf(cursor));
        request.addParameter("count", String.valueOf(count));
        request.addParameter("category", category + "");
        // Asks the server to leave out topped topics, which listToppedTopics fetches from its own
        // endpoint. Removing this parameter changes what this page contains.
        request.addParameter("exclude_topped", "1");
        // Items under the "topics" key are parsed as TopicItem, unlike listToppedTopics, which
        // parses the same key into TopicModel.
        request.setSuccessObject(new Pagination("topics", TopicItem.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 获取topic列表的URL
     */
    public static String getTopicListUrl() {
        // Repeats the path and version used in listTopics rather than being called by it, so a
        // change to one string must be made in both places or they will point at different URLs.
        return ApiUrls.buildVersionedUrl("game/topic/list", 3);
    }

    /**
     * 从服务器获取置顶话题信息列表
     */
    public static int listToppedTopics(int category, int cursor, int count, NetRequestFactory.RequestOptions options, KTNetRequestAdapter listener) {
        // Sends the same category, cursor and count as listTopics but no exclude_topped flag,
        // because this endpoint serves only the topped set.
        KTNetRequest request = NetRequestFactory.createRequestWithCache(ApiUrls.buildVersionedUrl("game/topic/list/topped", 3), false, options, listener);
        request.addParameter("cursor", String.valueOf(cursor));
        request.addParameter("count", String.valueOf(count));
        request.addParameter("category", category + "");
        // The topped list is parsed into TopicModel rather than TopicItem, so callers get a
        // different element type from the two list calls.
        request.setSuccessObject(new Pagination("topics", TopicModel.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 从服务器搜索话题信息列表
     */
    public static int searchTopics(int category, String keyword, int pageindex, int PageSize, long time, KTNetRequestAdapter listener) {
        // Search has no cache options and uses page-number paging (pageindex, pagesize) plus a
        // time value, instead of the cursor and count used by the list endpoints.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/topic/search"), false, listener);
        request.addParameter("category", category + "");
        request.addParameter("pageindex", String.valueOf(pageindex));
        request.addParameter("pagesize", String.valueOf(PageSize));
        request.addParameter("time", time + "");
        // The keyword is added as given, with no empty check, unlike the optional title in
        // createTopic.
        request.addParameter("keyword", keyword);
        request.setSuccessObject(new Pagination("topics", TopicItem.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 玩过，汇报开始玩游戏
     */
    public static int playTopic(int gameId, int topicId, KTNetRequestAdapter listener) {
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("topic/play"), false, listener);
        // The ids are passed as int values to addParameter rather than converted to strings first,
        // as the list calls do.
        request.addParameter("game_id", gameId);
        request.addParameter("topic_id", topicId);
        // Method code 1 is the code the other data-changing calls here set. Reads that set a code
        // mostly use 0, and calls that set none keep whatever the factory chose.
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 列出回复
     */
    public static int listTopicReplies(long topicId, int cursor, long count, int needAnswer, KTNetRequestAdapter listener) {
        // Replies use the v3 path and no cache options. The topic id is turned into text by string
        // concatenation, so 42 becomes "42".
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildVersionedUrl("topic/reply/list", 3), false, listener);
        request.addParameter("topic_id", "" + topicId);
        request.addParameter("cursor", String.valueOf(cursor));
        // count is a long here, while most other list calls take an int; it is sent as its decimal
        // text.
        request.addParameter("count", String.valueOf(count));
        request.addParameter("need_answer", String.valueOf(needAnswer));
        // Replies are read from the "replies" key with KeyedArrayParser instead of Pagination.
        // createReply sets the same parser, so both calls hand back results parsed the same way.
        request.setSuccessObject(new KeyedArrayParser("replies", ReplyModel.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 枚举所有的用户
     */
    public static int listUsers(NetRequestFactory.RequestOptions options, int pageIndex, int pageSize, int sortBy, int userType, long time, KTNetRequestAdapter listener) {
        // Cached user list with page-number paging. sortBy and userType are forwarded unchanged as
        // text.
        KTNetRequest request = NetRequestFactory.createRequestWithCache(ApiUrls.buildUrl("game/user/list"), false, options, listener);
        request.addParameter("pageindex", String.valueOf(pageIndex));
        request.addParameter("pagesize", String.valueOf(pageSize));
        request.addParameter("sortby", String.valueOf(sortBy));
        // userType is sent under the key sorttype, not under a key named after user type.
        request.addParameter("sorttype", String.valueOf(userType));
        request.addParameter("time", time + "");
        request.setSuccessObject(new Pagination("users", UserModel.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 枚举所有的用户，排序参数均为 0
     */
    public static int listUsersDefaultSort(NetRequestFactory.RequestOptions options, int pageIndex, int pageSize, long time, KTNetRequestAdapter listener) {
        // Fixes both sort fields at 0. For example, listUsersDefaultSort(opts, 2, 20, t, l) sends
        // pageindex 2, pagesize 20, sortby 0 and sorttype 0.
        return listUsers(options, pageIndex, pageSize, 0, 0, time, listener);
    }

    /**
     * 枚举热门用户, 未做分页.
     */
    public static int listPopularUsers(NetRequestFactory.RequestOptions options, KTNetRequestAdapter listener) {
        // Sends no paging or sort parameters at all, yet still parses the reply with the same
        // "users" Pagination as listUsers, so callers can treat both results alike.
        KTNetRequest request = NetRequestFactory.createRequestWithCache(ApiUrls.buildUrl("game/user/popularlist"), false, options, listener);
        request.setSuccessObject(new Pagination("users", UserModel.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 创建话题
     *
     * @param title     话题主题
     * @param content   话题内容
     * @param category  话题类型
     * @param images    图片集合
     */
    public static int createTopic(String title, String content, int category, ArrayList<byte[]> images, KTNetRequestAdapter listener) {
        // Unversioned create path with the true flag that the writing calls use. Files and fields
        // are all attached before sending.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/topic/create"), true, listener);
        request.addParameter("category", category);
        // TextUtils.isEmpty is true for both null and "", so the title key is omitted in either
        // case, while content is always added.
        if (!TextUtils.isEmpty(title)) {
            request.addParameter("title", title);
        }
        request.addParameter("content", content);
        // A null list skips file upload entirely, and an empty list adds no files. Either way only
        // the text fields are sent.
        if (images != null) {
            int count = images.size();
            for (int i = 0; i < count; i++) {
                // Files are named by list position, so three images are sent as images0, images1
                // and images2. Reordering the list changes which name each image gets.
                request.addFile("images" + i, images.get(i));
            }
        }
        // Method code 1 is set only after every field and file is attached, and sendRequest is the
        // last step.
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 举报内容，type 区分被举报的是话题还是回复
     */
    private static int reportContent(long id, int type, String reportType, KTNetRequestAdapter listener) {
        // Shared by reportTopic and reportReply. The id goes under type_id, and the type code
        // tells the server which kind of content that id refers to.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("message/report/create"), true, listener);
        request.addParameter("type", type);
        request.addParameter("type_id", id);
        // The report reason string is passed through unchanged as rtype.
        request.addParameter("rtype", reportType);
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 汇报话题
     */
    public static int reportTopic(long topicId, String reportType, KTNetRequestAdapter listener) {
        // Topics are reported with type code 1.
        return reportContent(topicId, 1, reportType, listener);
    }

    /**
     * 汇报回复
     */
    public static int reportReply(long replyId, String reportType, KTNetRequestAdapter listener) {
        // Replies are reported with type code 3. Changing either code changes what the server
        // takes the id to be.
        return reportContent(replyId, 3, reportType, listener);
    }

    /**
     * 刪除评论
     */
    public static int deleteTopicReply(long topicId, long topicReplyId, KTNetRequestAdapter listener) {
        // Takes the topic id first and the reply id second, the reverse of likeReply and
        // unlikeReply, so callers must watch the argument order.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("topic/reply/delete"), true, listener);
        request.addParameter("topic_id", String.valueOf(topicId));
        request.addParameter("reply_id", String.valueOf(topicReplyId));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 点赞/顶评论
     */
    public static int likeReply(long topicReplyId, long topicId, KTNetRequestAdapter listener) {
        // The reply id comes first in the signature and in the parameter order. The topic id is
        // sent as well.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("topic/reply/like"), true, listener);
        request.addParameter("reply_id", String.valueOf(topicReplyId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 删除点赞
     */
    public static int unlikeReply(long topicReplyId, long topicId, KTNetRequestAdapter listener) {
        // Mirrors likeReply with the same two parameters. Only the path differs, so a like and its
        // undo carry identical fields.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("topic/reply/like/delete"), true, listener);
        request.addParameter("reply_id", String.valueOf(topicReplyId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     *  收藏 topic
     */
    public static int favoriteTopic(long topicId, KTNetRequestAdapter listener){
        // favoriteTopic and unfavoriteTopic send the same single field and differ only in path.
        // Neither sets a success parser.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/topic/favorite"), true, listener);
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 取消收藏
     */
    public static int unfavoriteTopic(long topicId, KTNetRequestAdapter listener){
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/topic/favorite/delete"), true, listener);
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 获取帖子详情
     */
    public static int getTopicDetail(long topicId, KTNetRequestAdapter listener){
        // setSuccessClass parses the reply as one TopicModel object rather than a keyed list.
        // Method code 0 is set explicitly, as on the other single-item reads here.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/topic/detail"), false, listener);
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(0);
        request.setSuccessClass(TopicModel.class);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 获取帖子搜索热词
     */
    public static int listHotKeywords(String count, KTNetRequestAdapter listener){
        // count arrives as a String and is passed through without checking that it is numeric.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/keyword/hots"), false, listener);
        request.setHttpMethod(0);
        request.addParameter("count", count);
        request.setSuccessObject(new Pagination("hots", HotKeyword.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 获取搜索关键字匹配的提示
     */
    public static int listKeywordTips(String keyword, String count, KTNetRequestAdapter listener){
        // Both keyword and count are strings passed as given. The result is parsed as a single
        // KeywordTip object, not a list.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/keyword/tips"), false, listener);
        request.addParameter("keyword", keyword);
        request.setHttpMethod(0);
        request.addParameter("count", count);
        request.setSuccessClass(KeywordTip.class);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 获取一个用户的帖子列表
     */
    public static int listUserTopics(String userId, int cursor, int count, long time, KTNetRequestListener listener){
        // Takes a KTNetRequestListener rather than the adapter type, and the user id as a string.
        // Paging is cursor and count with a time value.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildVersionedUrl("user/topic/list", 3), false, listener);
        request.addParameter("user_id", userId);
        request.addParameter("time", time + "");
        request.addParameter("cursor", String.valueOf(cursor));
        request.addParameter("count", String.valueOf(count));
        request.setSuccessObject(new Pagination("topics", TopicModel.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 获取一个用户的视频列表
     */
    public static int listUserVideos(String userId, int cursor, int count, long time, KTNetRequestListener listener){
        // Although it is a list read, this sets method code 1. The entries under the "videos" key
        // are parsed as TopicModel.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildVersionedUrl("game/video/list", 3), false, listener);
        request.addParameter("user_id", userId);
        request.addParameter("time", time + "");
        // cursor and count are added as int values directly, while listUserTopics converts them to
        // strings first.
        request.addParameter("cursor", cursor);
        request.addParameter("count", count);
        request.setSuccessObject(new Pagination("videos", TopicModel.class));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 点赞帖子
     */
    public static int likeTopic(String topicId, KTNetRequestAdapter listener){
        // The topic id is a String here but a long in deleteTopic. The result is parsed as
        // "topics" of TopicWithLastReply, the same setup as unlikeTopic and deleteTopic.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/topic/like"), true, listener);
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        request.setSuccessObject(new Pagination("topics", TopicWithLastReply.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 取消点赞
     */
    public static int unlikeTopic(String topicId, KTNetRequestAdapter listener){
        // Mirrors likeTopic with only the path changed, so both directions parse their result the
        // same way.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/topic/like/delete"), true, listener);
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        request.setSuccessObject(new Pagination("topics", TopicWithLastReply.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 刪除帖子
     */
    public static int deleteTopic(long topicId, KTNetRequestAdapter listener) {
        // Uses the same result parser as likeTopic, even though it deletes rather than likes.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/topic/delete"), true, listener);
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        request.setSuccessObject(new Pagination("topics", TopicWithLastReply.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 创建回复
     */
    public static int createReply(String content, ArrayList<byte[]> images, long topicId, KTNetRequestAdapter listener){
        // Builds a reply with content and topic id. Images follow the same null check and images0,
        // images1… naming as createTopic.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("topic/reply/create"), true, listener);
        request.addParameter("content", content);
        request.addParameter("topic_id", topicId);
        if (images != null) {
            int count = images.size();
            for (int i = 0; i < count; i++) {
                request.addFile("images" + i, images.get(i));
            }
        }
        request.setHttpMethod(1);
        // Same KeyedArrayParser on "replies" as listTopicReplies, so a created reply and a listed
        // reply are parsed the same way.
        request.setSuccessObject(new KeyedArrayParser("replies", ReplyModel.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 获取一批topic的简要信息列表
     */
    public static int getTopicSummaries(String topicIds, NetRequestFactory.RequestOptions options, KTNetRequestAdapter listener){
        // Builds the URL through getTopicSummariesUrl, so the request and any caller asking for
        // that URL always use the same string. Results are cached according to options.
        KTNetRequest request = NetRequestFactory.createRequestWithCache(getTopicSummariesUrl(), false, options, listener);
        // All ids travel in one string. Its format is left to the caller and is not checked here.
        request.addParameter("topic_ids", topicIds);
        request.setHttpMethod(0);
        // Entries under "summaries" are parsed into the nested TopicModel.TopicSummary type, not
        // into full TopicModel objects.
        request.setSuccessObject(new Pagination("summaries", TopicModel.TopicSummary.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * Single source of the summaries URL. getTopicSummaries reads it, so editing the path here
     * changes both the request and what callers are given.
     */
    public static String getTopicSummariesUrl(){
        return ApiUrls.buildUrl("game/topic/summaries");
    }

    /**
     * 对话题进行投票
     */
    public static int voteTopic(String topicId, String ids, KTNetRequestAdapter listener){
        // The selected option ids travel as one string. The reply is parsed as a single
        // VoteResult.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("topic/vote"), true, listener);
        request.addParameter("topic_id", topicId);
        request.addParameter("ids", ids);
        request.setHttpMethod(1);
        request.setSuccessClass(VoteResult.class);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 用户请求上传视频到七牛.
     */
    public static int createVideoUpload(long duration, long length, int category, int width, int height, String title, String content, String signdata, KTNetRequestAdapter listener){
        // Integer division truncates, so a duration of 2999 becomes 2 and anything below 1000
        // becomes 0. The scaled value, not the argument, is what gets sent.
        duration = duration/1000;
        // The upload request carries only metadata fields and no file. The server answers with a
        // VideoModel.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/video/create/qiniu"), true, listener);
        request.addParameter("duration", duration);
        request.addParameter("length", length);
        // Same rule as createTopic: a null or empty title is omitted, while content is always
        // added.
        if (!TextUtils.isEmpty(title)) {
            request.addParameter("title", title);
        }
        request.addParameter("content", content);
        request.addParameter("category", category);
        // signdata is forwarded unchanged next to the size, duration and dimension fields.
        request.addParameter("signdata", signdata);
        request.addParameter("width", width);
        request.addParameter("height", height);
        request.setHttpMethod(1);
        request.setSuccessClass(VideoModel.class);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 用户确认接收上传的视频
     */
    public static int confirmVideo(int videoId, int confirm, KTNetRequestListener listener) {
        // Sends the video id and the confirm flag as int values. The reply is parsed as a
        // VideoConfirmResult.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/video/confirm"), true, listener);
        request.addParameter("video_id", videoId);
        request.addParameter("confirm", confirm);
        request.setHttpMethod(1);
        request.setSuccessClass(VideoConfirmResult.class);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 浏览精华Topic列表
     */
    public static  int listHighlightTopics(int category, int cursor, int count, NetRequestFactory.RequestOptions options, KTNetRequestAdapter requestListener){
        // Same parameters and TopicItem parsing as listTopics, against the highlight endpoint, and
        // without the exclude_topped flag.
        KTNetRequest request = NetRequestFactory.createRequestWithCache(ApiUrls.buildVersionedUrl("game/topic/highlight/list", 3), false, options, requestListener);
        request.addParameter("cursor", String.valueOf(cursor));
        request.addParameter("count", String.valueOf(count));
        request.addParameter("category", category + "");
        request.setSuccessObject(new Pagination("topics", TopicItem.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 获取合集列表
     */
    public static int listCollections(KTNetRequestAdapter requestListener){
        // Sends no parameters. The whole list is parsed from the "collections" key.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildVersionedUrl("game/collection/list", 3), false, requestListener);
        request.setSuccessObject(new Pagination("collections", Collection.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 获取合集详情
     */
    public static int getCollectionDetail(long id, KTNetRequestAdapter requestListener){
        // Single Collection parsed with setSuccessClass. Here the id travels as collection_id.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildVersionedUrl("game/collection/detail", 3), false, requestListener);
        request.addParameter("collection_id", String.valueOf(id));
        request.setSuccessClass(Collection.class);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 检查当前用户在社区内的管理权限
     */
    public static int getManagePermission(String communityId, KTNetRequestAdapter requestListener){
        // A read that still uses the true flag and method code 1, like the moderation calls below.
        // The permissions are parsed into RolePermissions.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildVersionedUrl("game/manage/permission", 3), true, requestListener);
        request.addParameter("community_id", String.valueOf(communityId));
        request.setHttpMethod(1);
        request.setSuccessClass(RolePermissions.class);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 管理员将帖子置顶
     */
    public static int topTopic(String communityId, String topicId, KTNetRequestAdapter requestListener){
        // topTopic, untopTopic, lockTopic, unlockTopic, highlightTopic and unhighlightTopic all
        // send community_id and topic_id with method code 1. They differ only in path, and none
        // sets a success parser.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/manage/topic/top"), true, requestListener);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 管理员将帖子取消置顶
     */
    public static int untopTopic(String communityId, String topicId, KTNetRequestAdapter requestListener){
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/manage/topic/untop"), true, requestListener);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 管理员将帖子加锁
     */
    public static int lockTopic(String communityId, String topicId, KTNetRequestAdapter requestListener){
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/manage/topic/lock"), true, requestListener);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 管理员将帖子解锁
     */
    public static int unlockTopic(String communityId, String topicId, KTNetRequestAdapter requestListener){
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/manage/topic/unlock"), true, requestListener);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 修改帖子类型
     */
    public static int setTopicCategory(String communityId, String topicId, int category, KTNetRequestAdapter requestListener){
        // Adds the new category to the community and topic pair and sends it as text.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/manage/topic/category"), true, requestListener);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.addParameter("category", String.valueOf(category));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 管理员加精
     */
    public static int highlightTopic(String communityId, String topicId, KTNetRequestAdapter requestListener){
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/manage/topic/highlight"), true, requestListener);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 管理员减精
     */
    public static int unhighlightTopic(String communityId, String topicId, KTNetRequestAdapter requestListener){
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/manage/topic/unhighlight"), true, requestListener);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 加入热门
     */
    public static int insertHotTopic(String communityId, String topicId, int type, KTNetRequestAdapter requestListener){
        // Adds a type code beside the community and topic ids. Its values are not checked here.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/manage/topic/hot/insert"), true, requestListener);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("topic_id", String.valueOf(topicId));
        request.addParameter("type", String.valueOf(type));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 管理员举报帖子
     */
    public static int reportManagedTopic(String communityId, String typeId, int type, KTNetRequestAdapter requestListener){
        // Moderator report: typeId goes under type_id and type beside it, like reportContent, but
        // scoped to a community and without a reason string.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("game/manage/topic/report"), true, requestListener);
        request.addParameter("community_id", String.valueOf(communityId));
        request.addParameter("type_id", String.valueOf(typeId));
        request.addParameter("type", String.valueOf(type));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 回复某个评论
     */
    public static int createReplyAnswer(long replyId, String content, long targetAnswerId, KTNetRequestAdapter requestListener){
        // Uses the v3 answer path. replyId and targetAnswerId go in as long values, and content is
        // converted with String.valueOf before being added.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildVersionedUrl("topic/reply/answer/create", 3), true, requestListener);
        request.addParameter("reply_id", replyId);
        request.addParameter("content", String.valueOf(content));
        request.addParameter("target_reply_answer_id", targetAnswerId);
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 删除某个回复
     */
    public static int deleteReplyAnswer(long replyAnswerId, KTNetRequestAdapter requestListener){
        // Deletes by answer id alone, with no reply or topic id sent.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildVersionedUrl("topic/reply/answer/delete", 3), true, requestListener);
        request.addParameter("reply_answer_id", String.valueOf(replyAnswerId));
        request.setHttpMethod(1);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 某评论的回复列表
     */
    public static int listReplyAnswers(long replyId, int cursor, int count, KTNetRequestAdapter requestListener){
        // Cursor-paged answers, read from the "answers" key and parsed as CommentModel.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildVersionedUrl("topic/reply/answer/list", 3), false, requestListener);
        request.addParameter("reply_id", String.valueOf(replyId));
        request.addParameter("cursor", String.valueOf(cursor));
        request.addParameter("count", String.valueOf(count));
        request.setSuccessObject(new Pagination("answers", CommentModel.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 获取回复评论的详情
     */
    public static int getReplyAnswerDetail(long replyAnswerId, KTNetRequestListener requestListener){
        // One answer parsed into ReplyAnswerDetail. Takes the listener interface rather than the
        // adapter type.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildVersionedUrl("topic/reply/answer/detail", 3), false, requestListener);
        request.addParameter("reply_answer_id", String.valueOf(replyAnswerId));
        request.setSuccessClass(ReplyAnswerDetail.class);
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 浏览通知(消息)列表.
     */
    public static int listUserNotifications(String userID, int cursor, int count, KTNetRequestListener apiListener) {
        // Received notifications, cursor-paged per user and parsed from "notifications" into
        // ActivityModel.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildVersionedUrl("user/notification/list", 3), false, apiListener);
        request.addParameter("user_id", userID);
        request.addParameter("cursor", String.valueOf(cursor));
        request.addParameter("count", String.valueOf(count));
        request.setSuccessObject(new Pagination("notifications", ActivityModel.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 浏览已经发送的通知(消息)列表.
     */
    public static int listSentUserNotifications(String userID, int cursor, int count, KTNetRequestListener apiListener) {
        // Same fields and parser as listUserNotifications, but against the sent-notifications
        // path.
        KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildVersionedUrl("user/notification/list/send", 3), false, apiListener);
        request.addParameter("user_id", userID);
        request.addParameter("cursor", String.valueOf(cursor));
        request.addParameter("count", String.valueOf(count));
        request.setSuccessObject(new Pagination("notifications", ActivityModel.class));
        return NetRequestFactory.sendRequest(request);
    }

    /**
     * 获取视频话题列表
     */
    public static int listVideoTopics(NetRequestFactory.RequestOptions options, int cursor, int count, int otype, KTNetRequestListener requestListener) {
        // Cached video topic list. cursor, count and otype are added as int values directly.
        KTNetRequest request = NetRequestFactory.createRequestWithCache(ApiUrls.buildVersionedUrl("game/topic/video/list", 3), false, options, requestListener);
        request.addParameter("cursor", cursor);
        request.addParameter("count", count);
        request.addParameter("otype", otype);
        // Parsed into TopicItem under "topics", matching listTopics and listHighlightTopics, so
        // all three give callers the same element type.
        request.setSuccessObject(new Pagination("topics", TopicItem.class));
        return NetRequestFactory.sendRequest(request);
    }
}
