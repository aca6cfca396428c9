/*
 * Checks how the models turn JSON into fields by feeding fixed strings to fromJSON through the
 * parse helper. USER and TOPIC are nested samples reused inside larger strings. TOPIC carries a
 * user, images with an empty entry, a video, a reward and replies with answers. One test covers
 * Pagination: the list key it reads, which entries it keeps, how has_more maps to a code, and the
 * total and time. The other covers nested models, a summary that updates counters on an existing
 * topic, list items that hold a topic or a promotion, combined objects and the home page model's
 * sections.
 */
package com.elmetia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmetia.data.model.MainPageModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON shapes the server (and its stand-in) answers with, as the models read them (keys: decisions files). */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

	/**
	 * user_id is a string here, and userId keeps it as "7".
	 */
	private static final String USER = "{\"user_id\":\"7\",\"nickname\":\"Ann\",\"head_url\":\"http://h/a.png\"}";
	/**
	 * The empty string among the images is dropped, leaving two urls; liked is given as 1 and read
	 * as true.
	 */
	private static final String TOPIC = "{\"topic_id\":3,\"title\":\"T\",\"content\":\"C\",\"user\":" + USER
			+ ",\"images\":[\"http://h/1.png\",\"\",\"http://h/2.png\"],\"like_count\":4,\"liked\":1,\"reply_count\":2,"
			+ "\"video\":{\"videoId\":9,\"urls\":[{\"url\":\"http://h/v.m3u8\",\"qName\":\"hd\"}],\"thumbnailUrl\":\"http://h/t.png\"},"
			+ "\"reward\":{\"items\":[{\"id\":\"gold\",\"name\":\"Gold\",\"icon\":\"http://h/g.png\",\"value\":5}],\"end_time\":99},"
			+ "\"replies\":[{\"reply_id\":8,\"content\":\"R\",\"user\":" + USER + ",\"answers\":[{\"reply_answer_id\":81,"
			+ "\"content\":\"A\",\"user\":" + USER + ",\"target_user\":" + USER + "}]}]}";

	/**
	 * Passes both the parsed object and the raw string to fromJSON and returns the same model, so
	 * a test can parse and assert in one expression.
	 */
	private static <T extends com.elmetia.core.BaseModel> T parse(T model, String json) throws Exception {
		model.fromJSON(new JSONObject(json), json);
		return model;
	}

	@Test
	public void pagesReadTheirListKeyAndTellWhetherMoreFollow() throws Exception {
		// The string between the two topics is no object and is skipped, so the page holds 2 items
		// and the second topic sits at index 1.
		Pagination page = parse(new Pagination("topics", TopicModel.class),
				"{\"topics\":[" + TOPIC + ",\"not an object\"," + TOPIC + "],\"total\":40,\"time\":1765000000,\"has_more\":true}");
		assertEquals(2, page.getPageItemCount());
		assertEquals("Ann", ((TopicModel) page.getItems().get(1)).author.nickname);
		// has_more true gives CODE_MORE; below, 1 and 0 read like true and false, and a missing
		// has_more gives CODE_UNKNOWN.
		assertEquals(Pagination.CODE_MORE, page.code);
		assertEquals(40, page.getTotalCount());
		assertTrue(page.matchesTimestamp(1765000000));
		assertEquals(Pagination.CODE_END, parse(new Pagination("users", UserModel.class), "{\"users\":[],\"has_more\":false}").code);
		assertEquals(Pagination.CODE_MORE, parse(new Pagination("users", UserModel.class), "{\"users\":[],\"has_more\":1}").code);
		assertEquals(Pagination.CODE_END, parse(new Pagination("users", UserModel.class), "{\"users\":[],\"has_more\":0}").code);
		Pagination unknown = parse(new Pagination("users", UserModel.class), "{\"users\":[" + USER + "]}");
		assertEquals(Pagination.CODE_UNKNOWN, unknown.code);
		assertEquals("7", ((UserModel) unknown.getItems().get(0)).userId);
		// A page reads only its own key, so topics handed to a users page yield no items.
		assertEquals("a list of another key is no page of these", 0,
				parse(new Pagination("users", UserModel.class), "{\"topics\":[" + TOPIC + "]}").getPageItemCount());
	}

	@Test
	public void nestedAndMixedObjectsParseIntoTheirOwnModels() throws Exception {
		TopicModel topic = parse(new TopicModel(), TOPIC);
		assertEquals("[http://h/1.png, http://h/2.png]", topic.images.toString());
		assertEquals("http://h/v.m3u8", topic.video.urls.get(0).url);
		assertEquals(9, topic.video.videoId);
		assertEquals("Gold", topic.reward.items.get(0).getName());
		assertEquals("Ann", topic.replies.get(0).replies.get(0).targetUser.nickname);
		assertTrue(topic.liked);

		// a summary (counters only) updates what it carries and keeps the rest
		TopicModel.TopicSummary summary = parse(new TopicModel.TopicSummary(), "{\"topic_id\":3,\"like_count\":5,\"liked\":0}");
		// like_count goes from 4 to 5 and liked from 1 to 0, while reply_count, absent from the
		// summary, stays 2.
		summary.applyTo(topic);
		assertEquals(5, topic.likeCount);
		assertFalse(topic.liked);
		assertEquals(2, topic.replyCount);

		// elements of a topic list are topics or promotions
		TopicItem promoted = parse(new TopicItem(), "{\"promotion\":{\"promotion_id\":\"p1\",\"name\":\"Game\",\"icon_url\":\"http://h/i.png\"}}");
		// data holds a PromotionModel when the object has a promotion key, and a TopicModel when
		// the object is a topic itself.
		assertEquals("Game", ((PromotionModel) promoted.data).name);
		assertEquals("T", ((TopicModel) parse(new TopicItem(), TOPIC).data).title);

		// a topic with its last reply in one object; a reply with all its answers beside it
		TopicWithLastReply feed = parse(new TopicWithLastReply(), TOPIC.replace("\"replies\"", "\"last_reply\":{\"reply_id\":6,"
				+ "\"content\":\"last\"},\"replies\""));
		assertEquals("T", feed.topic.title);
		assertEquals("last", feed.lastReply.content);
		// The reply's fields land on the detail itself, while answers, given beside the reply,
		// yields two entries.
		ReplyAnswerDetail detail = parse(new ReplyAnswerDetail(), "{\"reply\":{\"reply_id\":8,\"content\":\"R\",\"user\":" + USER
				+ "},\"answers\":[{\"reply_answer_id\":1},{\"reply_answer_id\":2}]}");
		assertEquals("R", detail.content);
		assertEquals(2, detail.answers.size());

		// the home page's sections
		MainPageModel home = new MainPageModel();
		// Unlike parse, this passes null as the raw string; images is empty and
		// has_more_collections is 1, read as true.
		home.fromJSON(new JSONObject("{\"topics\":[" + TOPIC + "],\"images\":[],\"videos\":[" + TOPIC + "," + TOPIC + "],"
				+ "\"collections\":[{\"collection_id\":4,\"title\":\"Best\",\"topics\":[" + TOPIC + "]}],\"has_more_collections\":1,"
				+ "\"games\":[{\"game_id\":\"g\",\"name\":\"G\",\"icon_url\":\"http://h/g.png\"}]}"), null);
		assertEquals(2, home.getVideos().size());
		assertEquals("T", home.getCollections().get(0).topics.get(0).title);
		assertTrue(home.hasMoreCollections());
		assertEquals("G", home.getGames().get(0).name);
		// A model that was never parsed has no id.
		assertNull(new MainPageModel().getId());
	}
}
