package eu.almevik.morena.twain;

/**
 * Constants of the TWAIN back end.
 */
public interface TwainConstants {
}
