package galsavan.yemoney.request;

/**
 * Every screen that sends a ServerRequestTask gets the portal's reply through this.
 */
public interface ResponseListener {
    /**
     * One screen may send several requests; tag tells their replies apart.
     */
    void onResponse(String output, String tag, String... params);
}
