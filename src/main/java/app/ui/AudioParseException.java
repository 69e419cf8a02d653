/*
 * An IOException for synthesized audio that cannot be parsed, keeping the raw detail and a
 * reportable flag beside its user-facing message.
 */
package app.ui;

import java.io.IOException;

public final class AudioParseException extends IOException {
    public final String detail;
    public final boolean reportable;

    public AudioParseException(String detail, boolean reportable) {
        super("千问音频无法解析（" + detail + "），可在「TTS 发音设置」复制诊断信息");
        this.detail = detail;
        this.reportable = reportable;
    }
}
