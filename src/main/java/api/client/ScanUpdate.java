package api.client;

/**
 * One update of a running scan; the listeners in this code take no data from it.
 */
public class ScanUpdate {
}
