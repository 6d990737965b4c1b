package com.milera.plugins.hdkt;

import org.json.JSONObject;

/**
 * EventBus messages of the visual presenter. HdktPlugin turns the page's signalling (room
 * events and offer/answer/candidate messages) into these for CallActivity, and CallActivity
 * answers with PluginEvent, which HdktPlugin hands to the page.
 */
public class WebRtcEvent {

    /**
     * 本机已加入房间
     */
    public static class JoinedEvent {
        private String room;

        public JoinedEvent(String room) {
            this.room = room;
        }

        public String getRoom() {
            return room;
        }
    }

    /**
     * A room event about another user: otherjoin, full, leaved and bye.
     */
    public static class RoomEvent {
        private String room;
        private String user;

        public RoomEvent(String room, String user) {
            this.room = room;
            this.user = user;
        }

        public String getRoom() {
            return room;
        }

        public String getUser() {
            return user;
        }
    }

    /**
     * 对方加入房间
     */
    public static class OtherjoinEvent extends RoomEvent {
        public OtherjoinEvent(String room, String user) {
            super(room, user);
        }
    }

    /**
     * 房间已满
     */
    public static class FullEvent extends RoomEvent {
        public FullEvent(String room, String user) {
            super(room, user);
        }
    }

    /**
     * 已离开房间
     */
    public static class LeavedEvent extends RoomEvent {
        public LeavedEvent(String room, String user) {
            super(room, user);
        }
    }

    /**
     * 对方离开房间
     */
    public static class ByeEvent extends RoomEvent {
        public ByeEvent(String room, String user) {
            super(room, user);
        }
    }

    /**
     * A signalling message from the page: {type, sdp} or {type, label, id, candidate}.
     */
    public static class MessageEvent {
        private JSONObject message;

        public MessageEvent(JSONObject message) {
            this.message = message;
        }

        public JSONObject getMessage() {
            return message;
        }
    }

    public static class OfferEvent extends MessageEvent {
        public OfferEvent(JSONObject message) {
            super(message);
        }
    }

    public static class AnswerEvent extends MessageEvent {
        public AnswerEvent(JSONObject message) {
            super(message);
        }
    }

    public static class CandidateEvent extends MessageEvent {
        public CandidateEvent(JSONObject message) {
            super(message);
        }
    }

    /**
     * CallActivity's own signalling for the page: visualType is the message type (offer, answer,
     * candidate), visualValue the message as JSON text.
     */
    public static class PluginEvent {
        private String visualType;
        private String visualValue;

        public PluginEvent(String visualType, String visualValue) {
            this.visualType = visualType;
            this.visualValue = visualValue;
        }

        public String getVisualType() {
            return visualType;
        }

        public String getVisualValue() {
            return visualValue;
        }
    }
}
