/*
 * Defines how mail data becomes one SPP-formatted string, plus the header, quoted-field separator
 * and quoted line-end constants.
 */
package jp.galmerio.oshiraseshare.spp;

/**
 * SPPに送信するメールデータのインターフェースを定義する
 */
public interface SppMailData {
    /** SPPで使用するヘッダ */
    String SPP_HEADER = "DATA"; // SPP限定ヘッダ

    /** セパレータ */
    String SEPARATOR = "\",\"";

    /** 改行 */
    String LINE_SEPARATOR = "\"\r\n";

    String getSppDataFormat();
}
