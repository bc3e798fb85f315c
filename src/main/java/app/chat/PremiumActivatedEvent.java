package app.chat;

/**
 * Posted by UsageState when the user turns premium.
 */
public final class PremiumActivatedEvent {
}
