/**
 * Placeholder for the carrier's SMS connection. OrderClient.fetchBytes builds
 * one on every request but only uses it for URLs that start with "sms", which
 * the game never builds, so it needs no members.
 */
public class XConnection {
}
