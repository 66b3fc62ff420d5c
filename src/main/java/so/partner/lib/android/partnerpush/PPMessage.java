package so.partner.lib.android.partnerpush;

import java.io.Serializable;
import java.util.Map;

public class PPMessage implements Serializable {
    private static final long serialVersionUID = 0L;

    /**
     * These values equal the decimal reading of the two type bits in the payload's flag byte. For
     * example, "10" gives 10, which is 0x0a.
     */
    public static final int TEXT    = 0x00;
    @Deprecated
    public static final int XML     = 0x01;
    public static final int JSON    = 0x0a;
    public static final int BINARY  = 0x0b;

    /** 수신확인 메시지로, 일반적으로는 화면에 표시하지 않습니다. */
    private boolean isSpecial;

    /** Message Type */
    private int msgType;

    /** 본인이 전송한 메시지 입니다. */
    private boolean isMine;

    /** Message 전송시간 입니다. */
    private long sendDate;

    /** Message Key (Unique ID) 입니다.*/
    private String msgKey;

    /** 파싱된 메시지 입니다. MsgType 에 의해 결정됩니다.*/
    private Map<String, Object> content;

    /** 클라이언트로 부터 전달받은 Raw Data 입니다.*/
    private byte[] binary;

    PPMessage() {}

    void setSpecial(boolean isSpecial) { this.isSpecial = isSpecial; }

    void setMsgType(int msgType) { this.msgType = msgType; }

    void setMine(boolean isMine) { this.isMine = isMine; }

    void setSendDate(long sendDate) {this.sendDate = sendDate; }

    void setMsgKey(String msgKey) { this.msgKey = msgKey; }

    void setContent(Map<String, Object> content) { this.content = content; }

    void setBinary(byte[] binary) { this.binary = binary; }

    public boolean isSpecial() { return isSpecial; }

    public int getMsgType() { return msgType; }

    public boolean isMine() { return isMine; }

    public long getSendDate() { return sendDate; }

    public String getMsgKey() { return msgKey; }

    public Map<String, Object> getContent() { return content; }

    public byte[] getBinary() { return binary; }
}
