/* Stand-in for the Tapjoy SDK's TJActionRequest (not served). */
package com.tapjoy;

public interface TJActionRequest {
}
