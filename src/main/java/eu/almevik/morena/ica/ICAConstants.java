package eu.almevik.morena.ica;

/**
 * Constants of the Image Capture back end.
 */
public interface ICAConstants {
}
