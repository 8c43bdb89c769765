package annotationtool;

public final class ImageMetadata
{
	public String filename = "";
	public String folder = "";
	public String description = "";
	public String anno = "";
	/**
	 * The image argument is not stored.
	 */
	public ImageMetadata(ImageItem image)
	{
	}
}
