/*
 * Turns the card layout JSON into typed lists used when reading a scanned answer sheet. The
 * constructor does everything in one pass: it unwraps the nested JSON string, builds the
 * card-level info, reads the optional regions, then sorts each topic entry into one of three lists
 * by its type.
 */
package com.milera.iasnative.entity;

import com.milera.iasnative.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Rect;

public class CardCode {

    public JSONObject cardInfo;//卡信息

    public List<Choice> choices = new ArrayList<>();//选择题
    public List<Topic> topics = new ArrayList<>();//非选择题
    public List<OptionTopic> optionTopics = new ArrayList<>();//选做题

    public Rect codeRect = null;
    public Rect lackRect = null;
    public StudentIDInfo studentIDInfo;

    public CardCode(JSONObject cardCodeJSON) throws Exception {
        // The "cardCode" value is itself a JSON string, so it is parsed a second time; a missing
        // key or malformed text throws out of the constructor.
        JSONObject card = new JSONObject(cardCodeJSON.getString("cardCode"));
        if (card.has("card")){
            cardInfo = card.getJSONObject("card");
        } else {//卡的信息
            int pageCount = card.getInt("pageCount");
            int currentPage = card.getInt("currentPage");
            cardInfo = new JSONObject();
            cardInfo.put("pageCount",pageCount);
            cardInfo.put("currentPage",currentPage);
            if (card.has("eid")){
                cardInfo.put("eid",card.getInt("eid"));
            } else {
                cardInfo.put("eid",0);
            }
        }

        // Each region is optional and stays null when its key is absent.
        if (card.has("codeRect")){
            codeRect = JsonUtils.readValue(card.getJSONObject("codeRect").toString(),Rect.class);
        }
        if (card.has("lackRect")){
            lackRect = JsonUtils.readValue(card.getJSONObject("lackRect").toString(),Rect.class);
        }
        if (card.has("studentID")){
            studentIDInfo = JsonUtils.readValue(card.getJSONObject("studentID").toString(),StudentIDInfo.class);
        }

        // The topic array is required; entries whose type is not 1, 2 or 3 are dropped silently.
        JSONArray topicJson = card.getJSONArray("topic");
        int topicCount = topicJson.length();
        for (int i = 0; i < topicCount; i++) {
            JSONObject topic = topicJson.getJSONObject(i);
            int type = topic.getInt("type");
            if (type == 1) {//选择题
                choices.add(JsonUtils.readValue(topic.toString(), Choice.class));
            } else if (type == 2) {//非选择题
                topics.add(JsonUtils.readValue(topic.toString(), Topic.class));
            } else if (type == 3){//选做题
                optionTopics.add(JsonUtils.readValue(topic.toString(), OptionTopic.class));
            }
        }


    }
}
