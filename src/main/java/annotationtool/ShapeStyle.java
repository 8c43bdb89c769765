package annotationtool;

/**
 * Utility class that stores annotation label settings.
 * 
 */
public final class ShapeStyle {
	
	/**
	 * The shape argument is not kept.
	 */
	public ShapeStyle(AnnotationShape shape){
	}
	
	/**
	 * Label settings; all start at zero or empty.
	 */
	public int offsetX = 0; 
	public int offsetY = 0; 
	public String label = "";		
	public int lineWidth = 0;	
	public String tooltipText = "";
	public String date = "";
}
