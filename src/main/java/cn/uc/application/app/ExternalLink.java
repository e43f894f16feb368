package cn.uc.application.app;

/**
 * Marks the source object of a download that was started from a link outside the browser; such
 * downloads get item flag 4.
 */
public final class ExternalLink {
}
