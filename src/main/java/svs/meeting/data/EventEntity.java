/*
 * Carries a tagged event from publisher to subscribers. type says what happened and value holds
 * its text. Only MQTT events attach the received message, through setMqEntity.
 */
package svs.meeting.data;

/**
 * Event posted on RxBus: a type tag and a text value; MQTT messages (type "MQTT_MSG") also carry
 * the received message as an MQEntity.
 */
public class EventEntity<T> {

    public String type;
    public String value;
    /**
     * Null until setMqEntity is called, so reading it from a non-MQTT event returns null.
     */
    private MQEntity mqEntity;

    public EventEntity(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public MQEntity getMqEntity() {
        return mqEntity;
    }

    public void setMqEntity(MQEntity mqEntity) {
        this.mqEntity = mqEntity;
    }

    @Override
    public String toString() {
        // Includes the nested message through its own toString, or the text "null" when none is
        // attached.
        return "EventEntity{type=" + type + ", value=" + value + ", mqEntity=" + mqEntity + "}";
    }

    /** One received MQTT message. */
    public static class MQEntity {
        private String msgType;
        private String content;
        private String topic;
        private String clientId;

        public String getMsgType() { return msgType; }
        public void setMsgType(String msgType) { this.msgType = msgType; }
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public String getTopic() { return topic; }
        public void setTopic(String topic) { this.topic = topic; }
        public String getClientId() { return clientId; }
        public void setClientId(String clientId) { this.clientId = clientId; }

        @Override
        public String toString() {
            return "MQEntity{msgType=" + msgType + ", topic=" + topic + ", clientId=" + clientId
                    + ", content=" + content + "}";
        }
    }
}
