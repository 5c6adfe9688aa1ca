package javax.wireless.messaging;

/**
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which MicroEmulator does not ship.
 * SmsPaymentScreen only checks that this type exists before it reads its pay points.
 */
public interface Message {
}
