/*
 * A closed set of four outcomes, compared by identity like any enum.
 */
package unnamed;

public enum UploadResult {
    ACCEPTED,
    POINT_REJECTED,
    ORDER_INACTIVE,
    RETRY
}
