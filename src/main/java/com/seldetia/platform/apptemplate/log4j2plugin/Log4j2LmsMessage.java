package com.seldetia.platform.apptemplate.log4j2plugin;

import java.util.Map;

import org.apache.logging.log4j.message.Message;

/**
 * A Log4j2 message that carries one LMS entry. Logged with the
 * {@link GMessageServerAppender#PSDK_LMS_MESSAGE_MARKER} marker, it is sent to the Message Server as it is.
 */
public class Log4j2LmsMessage implements Message {

    /**
     * Message is Serializable, and the attribute map and throwable are serialized as given.
     */
    private static final long serialVersionUID = 1L;

    private final int messageId;
    private final int category;
    private final int level;
    private final String text;
    private final Map<String, String> attributes;
    private final Throwable throwable;

    /**
     * @param messageId  the LMS message id
     * @param category   the LMS category
     * @param level      the level as {@link GMessageServerAppender#getGMSLogLevel} gives it, from 0 to 5
     * @param text       the text of the entry
     * @param attributes the attributes of the entry, may be null
     * @param throwable  the throwable of the entry, may be null
     */
    public Log4j2LmsMessage(int messageId, int category, int level, String text,
                            Map<String, String> attributes, Throwable throwable) {
        this.messageId = messageId;
        this.category = category;
        // The level is not range-checked here; GLmsLayout prints values outside 0 to 5 as
        // "Unknown".
        this.level = level;
        this.text = text;
        this.attributes = attributes;
        this.throwable = throwable;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getCategory() {
        return category;
    }

    public int getLevel() {
        return level;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String getFormattedMessage() {
        // The text is both format and result, so "{}" in it is never substituted.
        return text;
    }

    @Override
    public String getFormat() {
        return text;
    }

    @Override
    public Object[] getParameters() {
        // There are no parameters, since the text is already final.
        return null;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }
}
