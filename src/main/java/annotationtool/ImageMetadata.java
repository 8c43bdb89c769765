/*
 * Holds an image's filename, folder and source strings, all starting empty.
 */
package annotationtool;

public final class ImageMetadata
{
	public String filename = "";
	public String folder = "";
	public String sourceImage = "";
	public String sourceAnnotation = "";
	public ImageMetadata(ImageItem image)
	{
	}
}
