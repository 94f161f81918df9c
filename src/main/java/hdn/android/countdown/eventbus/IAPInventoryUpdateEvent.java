/*
 * Empty marker event; its type alone carries the message.
 */
package hdn.android.countdown.eventbus;

public class IAPInventoryUpdateEvent {
}
