package galsavan.yemoney.request;

/**
 * Every request carries stepspeed=1, the portal's plain mode, so every reply is plain JSON:
 * decode and decrypt both give back the text they get.
 */
public class ResponseDecoder {

    /**
     * Returns its argument unchanged.
     */
    public String decode(String text) {
        return text;
    }

    public String decrypt(String text) {
        return text;
    }
}
