/*
 * Shows a window of sliders with paired text fields for the refinement parameters, and copies the
 * values into static settings of AnnotationShape and DistanceTracer. Moving a slider rewrites all
 * the fields and pushes the moved slider's value. A field confirmed with Enter, or left by moving
 * focus, is parsed back into all the sliders, and those sliders fire change events in turn.
 * Continuity, curvature, gradient and plug-in sliders hold fifty times the value shown, and blur
 * is sent to the engine divided by five. The buttons run refinement on the selected annotation
 * through mainFrame, and a grid annotation is converted to a polygon first.
 */
package annotationtool;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
* This frame is shown to adjust the parameters for the gradient refinement
* algorithm.
*/
public final class RefinementSettingsFrame extends JFrame
									 implements ActionListener,  // buttons and fields
															FocusListener,   // fields
															ChangeListener,  // sliders
															ListSelectionListener // list selection
{
    /**
     * Supplies the image list, the selection, the buttons and prepareRefinement that the button
     * handlers reach into.
     */
    private AnnotationApp mainFrame;
    
    /**
     * Public, so other code can set these directly; a setValue that changes the value fires
     * stateChanged just like a user drag.
     */
    public JSlider windowSizeSlider, continuitySlider, curvatureSlider,
                    gradientSlider, blurSlider, bandWidthSlider, pluginSlider;
    /**
     * Not placed in any panel, so it changes only through resetParams, setParameters and the
     * offset field, which is not shown either. Its value still goes to AnnotationShape.pathWidth.
     */
    private JSlider offsetSlider;
    /**
     * Each field shows its slider in display units, for example continuity slider 20 as 0.4. A
     * field is read back only on Enter or on focus loss.
     */
    private JTextField windowSizeField = new JTextField ( 6 ),
                    continuityField = new JTextField ( 6 ),
                    curvatureField = new JTextField ( 6 ),
                    gradientField = new JTextField ( 6 ),
                    blurField = new JTextField ( 6 ),
                    bandWidthField = new JTextField ( 6 ),
                    offsetField = new JTextField ( 6 ),
                    pluginField = new JTextField ( 6 );
    private JButton autoRefineButton, nextStepButton, resetButton;
    private TitledBorder windowBorder, continuityBorder, curvatureBorder, 
                    gradientBorder, blurBorder, pluginBorder, bandWidthBorder;
                    
    /**
     * Each panel lays out one slider and its field in a centered row inside the settings grid.
     */
    private JPanel windowPanel      = new JPanel ( new FlowLayout ( FlowLayout.CENTER ) ),
                    sizeEqualityPanel   = new JPanel ( new FlowLayout ( FlowLayout.CENTER ) ),
                    continuityPanel     = new JPanel ( new FlowLayout ( FlowLayout.CENTER ) ),
                    curvaturePanel      = new JPanel ( new FlowLayout ( FlowLayout.CENTER ) ),
                    gradientPanel       = new JPanel ( new FlowLayout ( FlowLayout.CENTER ) ),
                    blurPanel           = new JPanel ( new FlowLayout ( FlowLayout.CENTER ) ),
                    bandWidthPanel      = new JPanel ( new FlowLayout ( FlowLayout.CENTER ) ),
                    pluginPanel         = new JPanel ( new FlowLayout ( FlowLayout.CENTER ) );
                    				
    /**
     * Builds the rows in a fixed order, adds the buttons, sets the defaults and then packs the
     * window. Each slider gets its change listener only after its range is set, so the range calls
     * fire nothing during construction.
     */
    RefinementSettingsFrame ( AnnotationApp mainFrame ) {
        super ( "Refinement Settings" );
        setAlwaysOnTop ( true );
        setResizable ( false );
        this.mainFrame = mainFrame;

        // Seven rows for the seven panels added below: window, band width, continuity, curvature,
        // gradient, blur and plug-in.
        JPanel settingsPanel = new JPanel ( new GridLayout ( 7, 1 ) ),
                         mainPanel = new JPanel ( new BorderLayout() ),
                         buttonPanel = new JPanel ( new FlowLayout ( FlowLayout.CENTER ) );
		
        // -- Creating Window Size Slider --
        windowSizeSlider = new JSlider ( );
        windowSizeSlider.setMinimum( 0 );
        windowSizeSlider.setMaximum( 32 );
        // This second call leaves the minimum at 1, which matches the 1-32 range in the border
        // title. Setting the maximum to 32 has already pulled the slider's default value of 50
        // down to 32.
        windowSizeSlider.setMinimum( 1 );
        windowSizeSlider.setPaintTicks ( true );
        windowSizeSlider.setPaintLabels ( true );
        // Registered after the range calls, so they do not run stateChanged while the other
        // sliders are still null.
        windowSizeSlider.addChangeListener ( this );
        windowBorder = BorderFactory.createTitledBorder ( "Window Size: 1-32" );

        // building panel
        windowPanel.setBorder ( windowBorder );
        windowPanel.add ( windowSizeSlider );
        windowPanel.add ( windowSizeField );
        windowSizeField.addActionListener ( this );
        windowSizeField.addFocusListener ( this );
        settingsPanel.add ( windowPanel );
        
        // -- Creating Band Width Slider --
        bandWidthSlider = new JSlider ( );
        // Slider units go to AnnotationShape.radius unscaled, so slider 40 means a radius of 40.
        bandWidthSlider.setMinimum( 1 );
        bandWidthSlider.setMaximum( 100 );
        bandWidthSlider.setPaintTicks ( true );
        bandWidthSlider.setPaintLabels ( true );
        bandWidthSlider.addChangeListener ( this );
        bandWidthBorder = BorderFactory.createTitledBorder ( "Band Width: 1 - 100" );

        // building panel
        bandWidthPanel.setBorder ( bandWidthBorder );
        bandWidthPanel.add ( bandWidthSlider );
        bandWidthPanel.add ( bandWidthField );
        bandWidthField.addActionListener ( this );
        bandWidthField.addFocusListener ( this );
        settingsPanel.add ( bandWidthPanel );

        // -- Creating Offset Slider --
        offsetSlider = new JSlider ( );
        // Slider units go to AnnotationShape.pathWidth unscaled.
        offsetSlider.setMinimum( 0 );
        offsetSlider.setMaximum( 100 );
        offsetSlider.setPaintTicks ( true );
        offsetSlider.setPaintLabels ( true );
        offsetSlider.addChangeListener ( this );
        
        // -- Creating Continuity Slider --
        continuitySlider = new JSlider ( );
        // The 0 to 100 range divided by 50 gives the 0 to 2 shown in the title, for example 50
        // becomes 1.0.
        continuitySlider.setMinimum( 0 );
        continuitySlider.setMaximum( 100 );
        continuitySlider.setPaintTicks ( true );
        continuitySlider.setPaintLabels ( true );
        continuitySlider.addChangeListener ( this );
        continuityBorder = BorderFactory.createTitledBorder ( "Continuity: 0 - 2" );
        
        // building panel
        continuityPanel.setBorder ( continuityBorder );
        continuityPanel.add ( continuitySlider );
        continuityPanel.add ( continuityField );
        continuityField.addActionListener ( this );
        continuityField.addFocusListener ( this );
        settingsPanel.add ( continuityPanel );
        
        // -- Creating Curvature Slider --
        curvatureSlider = new JSlider ( );
        curvatureSlider.setMinimum( 0 );
        curvatureSlider.setMaximum( 100 );
        curvatureSlider.setPaintTicks ( true );
        curvatureSlider.setPaintLabels ( true );
        curvatureSlider.addChangeListener ( this );
        curvatureBorder = BorderFactory.createTitledBorder ( "Curvature: 0 - 2" );
        
        // building panel
        curvaturePanel.setBorder ( BorderFactory.createTitledBorder ( curvatureBorder ) );
        curvaturePanel.add ( curvatureSlider );
        curvaturePanel.add ( curvatureField );
        curvatureField.addActionListener ( this );
        curvatureField.addFocusListener ( this );
        settingsPanel.add ( curvaturePanel );
		
        // -- Creating Gradient Slider --
        gradientSlider = new JSlider ( );
        gradientSlider.setMinimum( 0 );
        // 0 to 150 divided by 50 gives the 0 to 3 in the title, for example 75 becomes 1.5.
        gradientSlider.setMaximum( 150 );
        gradientSlider.setPaintTicks ( true );
        gradientSlider.setPaintLabels ( true );
        gradientSlider.addChangeListener ( this );
        gradientBorder = BorderFactory.createTitledBorder ( "Gradient: 0 - 3" );
        
        // building panel
        gradientPanel.setBorder ( BorderFactory.createTitledBorder ( gradientBorder ) );
        gradientPanel.add ( gradientSlider );
        gradientPanel.add ( gradientField );
        gradientField.addActionListener ( this );
        gradientField.addFocusListener ( this );
        settingsPanel.add ( gradientPanel );

        // -- Creating Blurring Slider --
        blurSlider = new JSlider ( );
        blurSlider.setMinimum( 0 );
        blurSlider.setMaximum( 100 );
        // Set before the listener is added, so it fires nothing; resetParams later replaces it
        // with 28.
        blurSlider.setValue( 1 );
        blurSlider.setPaintTicks ( true );
        blurSlider.setPaintLabels ( true );
        blurSlider.addChangeListener ( this );
        // The engine receives the slider value divided by five, so the full 100 shown here reaches
        // DistanceTracer as 20.
        blurBorder = BorderFactory.createTitledBorder ( "Gaussian Blur: 0 - 100" );
		
        // building panel
        blurPanel.setBorder ( BorderFactory.createTitledBorder ( blurBorder ) );
        blurPanel.add ( blurSlider );
        blurPanel.add ( blurField );
        blurField.addActionListener ( this );
        blurField.addFocusListener ( this );
        settingsPanel.add ( blurPanel );

        // -- Creating PlugIn Slider --
        pluginSlider = new JSlider ( );
        pluginSlider.setMinimum( 0 );
        // Same scale as gradient: 0 to 150 divided by 50, so 150 becomes a plug-in influence of
        // 3.0.
        pluginSlider.setMaximum( 150 );
        pluginSlider.setPaintTicks ( true );
        pluginSlider.setPaintLabels ( true );
        pluginSlider.addChangeListener ( this );
        pluginBorder = BorderFactory.createTitledBorder ( "Plug-In Influence: 0 - 3" );
        
        // building panel
        pluginPanel.setBorder ( BorderFactory.createTitledBorder ( pluginBorder ) );
        pluginPanel.add ( pluginSlider );
        pluginPanel.add ( pluginField );
        pluginField.addActionListener ( this );
        pluginField.addFocusListener ( this );
        settingsPanel.add ( pluginPanel );

        // Must run after every slider exists, because each changing setValue fires stateChanged,
        // which reads all eight sliders. It also fills the fields, which start out empty.
        resetParams ();
        
        // creating and adding buttons to flowlayout panel
	autoRefineButton = new JButton ( "Auto-Refine" );
        autoRefineButton.addActionListener ( this );
        mainPanel.add ( settingsPanel, BorderLayout.CENTER );
        buttonPanel.add ( autoRefineButton );
        
        nextStepButton = new JButton ( "Next Step" );
        nextStepButton.addActionListener ( this );
        buttonPanel.add ( nextStepButton );
        
        resetButton = new JButton("Reset");
        resetButton.addActionListener ( this );
        buttonPanel.add ( resetButton );

        mainPanel.add ( buttonPanel, BorderLayout.SOUTH );
        setContentPane ( mainPanel );
        pack ();

        setLocationRelativeTo ( null ); // all frames centered
        // stateChanged pushes only the slider that fired, and a setValue that keeps the same value
        // fires nothing. This call therefore sends every setting to the engine whatever events
        // came before.
        pushParametersToEngine ();
    }

    /**
     * sets all slider values according to their textfield values
     */
    private void applyFieldValues () {
        // Integer.parseInt rejects text such as "25.0", and any unparsable or empty field throws
        // NumberFormatException out of the listener. Sliders after the failing one then stay
        // unchanged.
        windowSizeSlider.setValue( Integer.parseInt( windowSizeField.getText() ) );
        bandWidthSlider.setValue( Integer.parseInt( bandWidthField.getText() ) );
        offsetSlider.setValue( (int) Double.parseDouble ( offsetField.getText() ) );
        // The text is scaled by 50 and truncated, and out-of-range numbers are clamped by the
        // slider. Example: "0.33" gives 16.5, stored as 16, which stateChanged writes back as
        // 0.32.
        continuitySlider.setValue( (int) (Double.parseDouble( continuityField.getText() ) * 50) );
        curvatureSlider.setValue( (int) (Double.parseDouble( curvatureField.getText() ) * 50) );
        gradientSlider.setValue( (int) (Double.parseDouble( gradientField.getText() ) * 50) );
        // The blur field holds the slider value itself, not the engine's fifth, so "28" sets
        // slider 28.
        blurSlider.setValue( (int) Double.parseDouble ( blurField.getText() ) );
        pluginSlider.setValue( (int) ( Double.parseDouble( pluginField.getText() ) * 50) );
    }
    
    // back ground action when buttons are clicked
    public final void actionPerformed ( ActionEvent event ) {
        // if text field changed, adjust slider values...
        if ( event.getSource() == windowSizeField || event.getSource() == bandWidthField || event.getSource() == offsetField
         || event.getSource() == continuityField || event.getSource() == curvatureField
         || event.getSource() == gradientField || event.getSource() == blurField || event.getSource() == pluginField) {
            // Works only because sliders whose value stays the same fire nothing. A slider that
            // does change runs stateChanged, which rewrites every field from the sliders, so a
            // second field edited but not yet applied is overwritten before it is parsed.
            applyFieldValues ();
        }
        // if button is clicked ...
        if ( event.getSource() == resetButton) { // reset to default params
            // Each reset value that differs from the current one pushes itself through
            // stateChanged; an unchanged one pushes nothing, which leaves the engine's earlier
            // value in place.
            resetParams ();
        }
        if ( event.getSource() == autoRefineButton) { // Refine Curve
            // Takes the image chosen in imageList, then that image's annotation at its own
            // selectedIndex. Type 1 is a grid, and any other type goes straight to refinement.
            if ( mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get( mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).selectedIndex).type 
						!= 1) { // not a grid annotation
                // The order is prepareRefinement, updateTracer, push the sliders, then refresh, so
                // refresh runs with the settings shown in this window.
                mainFrame.prepareRefinement ();
                mainFrame.images.get( mainFrame.imageList.getSelectedIndex() ).annotations.get 
						( mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).selectedIndex ).textData.updateTracer();
                pushParametersToEngine ();
                mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get ( mainFrame.images.get( mainFrame.imageList.getSelectedIndex() ).selectedIndex ).textData.tracer.refresh ();
            } else {
                // The result of traceOutline decides whether the grid can become a polygon; on
                // false the only step taken here is the warning.
                boolean isContinuous = mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get ( mainFrame.images.get( mainFrame.imageList.getSelectedIndex() ).selectedIndex ).shapeData.traceOutline();
                if( isContinuous ){
                    // Marked as a polygon before the midpoints are inserted and the tracer is
                    // rebuilt.
                    mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get ( mainFrame.images.get( mainFrame.imageList.getSelectedIndex() ).selectedIndex ).type = 2; // polygon
                    // These two lines pick the annotation by mainFrame.list's selection instead of
                    // the image's selectedIndex, and the same call runs twice in a row.
                    mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get ( mainFrame.list.getSelectedIndex() ).textData.insertMidpoints ();
                    mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get ( mainFrame.list.getSelectedIndex() ).textData.insertMidpoints ();
                    mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get ( mainFrame.images.get( mainFrame.imageList.getSelectedIndex() ).selectedIndex ).textData.updateTracer();
                    pushParametersToEngine ();
                    mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get ( mainFrame.images.get( mainFrame.imageList.getSelectedIndex() ).selectedIndex ).textData.tracer.refresh ();

                    // Resets the cursor of this settings window, not of the main window.
                    setCursor ( new Cursor ( Cursor.DEFAULT_CURSOR ) );
                    mainFrame.openButton.setEnabled ( false );
                    mainFrame.nextButton.setEnabled ( false );
                    mainFrame.exportButton.setEnabled ( true );

                    // Relabels tool button 6 and the mode label as Grid before the display is
                    // redrawn.
                    mainFrame.toolButtons[6].setText( "Grid" );
                    mainFrame.modeLabel.setText( "Grid" );
                    mainFrame.refreshDisplay ();
                } else {
                    JOptionPane.showMessageDialog(this, "Grid Annotations must contain only continuous lines,\n in order to be converted to polygons.", "Unable to convert to Polygon !", JOptionPane.WARNING_MESSAGE);
                }
            }
        }
        // Next Step differs from Auto-Refine only in calling recompute instead of refresh
        // on the tracer. The grid conversion steps are the same.
        if ( event.getSource() == nextStepButton) { // Apply gradient refinement to the given shape(1 iteration)
            if ( mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get( mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).selectedIndex).type 
						== 1) { // grid annotation
							boolean isContinuous = mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get ( mainFrame.images.get( mainFrame.imageList.getSelectedIndex() ).selectedIndex ).shapeData.traceOutline();
							if( isContinuous ){
								mainFrame.openButton.setEnabled ( false );
								mainFrame.nextButton.setEnabled ( false );
								// Beyond the Auto-Refine path, this one also enables tool button 4
								// and disables tool button 5.
								mainFrame.toolButtons[4].setEnabled( true );
								mainFrame.exportButton.setEnabled ( true );
								mainFrame.toolButtons[5].setEnabled( false );
								mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get ( mainFrame.images.get( mainFrame.imageList.getSelectedIndex() ).selectedIndex ).type = 2; // polygon
								mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get ( mainFrame.list.getSelectedIndex() ).textData.insertMidpoints ();
								mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get ( mainFrame.list.getSelectedIndex() ).textData.insertMidpoints ();
								mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get ( mainFrame.images.get( mainFrame.imageList.getSelectedIndex() ).selectedIndex ).textData.updateTracer();
								pushParametersToEngine ();
								// Same sequence as Auto-Refine up to this point, but a single
								// recompute step runs instead of refresh.
								mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get ( mainFrame.images.get( mainFrame.imageList.getSelectedIndex() ).selectedIndex ).textData.tracer.recompute ();
								mainFrame.openButton.setEnabled ( false );
								mainFrame.nextButton.setEnabled ( false );
								mainFrame.exportButton.setEnabled ( true );
								
								mainFrame.toolButtons[6].setText( "Grid" );
								mainFrame.modeLabel.setText( "Grid" );
								mainFrame.refreshDisplay ();
							} else {
								JOptionPane.showMessageDialog(this, "Grid Annotations must contain only continuous lines,\n in order to be converted to polygons.", "Unable to convert to Polygon !", JOptionPane.WARNING_MESSAGE);
							}

						} else {
							// A non-grid annotation gets one refinement step with the current
							// settings, in the same order as Auto-Refine.
							mainFrame.prepareRefinement ();
							mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get ( mainFrame.images.get( mainFrame.imageList.getSelectedIndex() ).selectedIndex ).textData.updateTracer();
							pushParametersToEngine ();
							mainFrame.images.get ( mainFrame.imageList.getSelectedIndex() ).annotations.get ( mainFrame.images.get( mainFrame.imageList.getSelectedIndex() ).selectedIndex ).textData.tracer.recompute ();
						}
        }
    }
    
    // if slider values change, adjust textfield values
    public final void stateChanged( ChangeEvent event) {
                // Every event rewrites all eight fields, so a field that was typed but not applied
                // is replaced whenever any slider moves. Example: continuity 20 shows 0.4, and
                // curvature 49 shows 0.98.
                windowSizeField.setText( String.valueOf( windowSizeSlider.getValue () ) );
                bandWidthField.setText( String.valueOf( bandWidthSlider.getValue () ) );
                // Shown as a double, so offset 35 reads "35.0", which applyFieldValues parses back
                // through Double.
                offsetField.setText( String.valueOf( ( double ) offsetSlider.getValue () ) );
                continuityField.setText( String.valueOf( continuitySlider.getValue() / 50.0 ) );
                curvatureField.setText( String.valueOf( curvatureSlider.getValue() / 50.0 ) );
                gradientField.setText( String.valueOf( gradientSlider.getValue() / 50.0 ) );
                blurField.setText( String.valueOf( blurSlider.getValue() ) );
                pluginField.setText( String.valueOf ( pluginSlider.getValue () / 50.0 ) );
                // pass the changed value on to the engine
                if ( event.getSource() == windowSizeSlider ) { 
                    windowSizeField.setText( String.valueOf( windowSizeSlider.getValue () ) );
                    // Only the slider that fired is pushed; the others keep whatever the engine
                    // last received.
                    AnnotationShape.divisor = windowSizeSlider.getValue ();

                } else if ( event.getSource() == continuitySlider ) {
                    continuityField.setText( String.valueOf( continuitySlider.getValue() / 50.0 ) );
                    DistanceTracer.setContinuity( continuitySlider.getValue() / 50.0 );
                } else if ( event.getSource() == curvatureSlider ) {
                    curvatureField.setText( String.valueOf( curvatureSlider.getValue() / 50.0 ) );
                    DistanceTracer.setCurvature( curvatureSlider.getValue() / 50.0 );
                } else if ( event.getSource() == gradientSlider ) {
                    gradientField.setText( String.valueOf( gradientSlider.getValue() / 50.0 ) );
                    DistanceTracer.setGradient( gradientSlider.getValue() / 50.0 );
                } else if ( event.getSource() == blurSlider ) {
                    // Overwrites the "28" written above with "28.0", while the engine receives 28
                    // / 5.0 = 5.6.
                    blurField.setText( String.valueOf( ( double ) blurSlider.getValue() ) );
                    DistanceTracer.setBlur( blurSlider.getValue() / 5.0 );
                } else if ( event.getSource() == bandWidthSlider ) {
                    bandWidthField.setText( String.valueOf( bandWidthSlider.getValue () ) );
                    AnnotationShape.radius = bandWidthSlider.getValue();
                } else if ( event.getSource() == offsetSlider ) {
                    offsetField.setText( String.valueOf( ( double ) offsetSlider.getValue () ) );
                    // Fires only from resetParams, setParameters or the offset field, since this
                    // slider has no visible control.
                    AnnotationShape.pathWidth = offsetSlider.getValue();
                } else if ( event.getSource() == pluginSlider ) {
                    pluginField.setText( String.valueOf ( pluginSlider.getValue () / 50.0 ) );
                    DistanceTracer.setPluginInfluence( pluginSlider.getValue() / 50.0 );
                }
        }

    /**
     * The defaults in slider units work out to window 25, band width 1, continuity 0.4, curvature
     * 0.98, gradient 0.4, blur 5.6 and plug-in 0. Offset is set to 4 and then to 35, and each
     * change fires stateChanged, so pathWidth holds 4 for a moment before it ends at 35.
     */
    private void resetParams () {
        windowSizeSlider.setValue( 25 );
        bandWidthSlider.setValue( 1 );
        offsetSlider.setValue( 4 );
        continuitySlider.setValue( 20 );
        curvatureSlider.setValue( 49 );
        gradientSlider.setValue( 20 );
        blurSlider.setValue( 28 );
        offsetSlider.setValue( 35 );
        pluginSlider.setValue( 0 );
    }
    
    // set slider values to given parameters
    public final void setParameters ( int windowSize, int bandWidth, int offset, int movementConstraint, int linearityConstraint,
                                    int gradientInfluence, int blurRadius, int plugInInfluence ) {
        // Takes raw slider units, not display units, so movementConstraint 50 means continuity
        // 1.0. Values outside a slider's range are clamped by the slider.
        windowSizeSlider.setValue( windowSize );
        bandWidthSlider.setValue( bandWidth );
        offsetSlider.setValue( offset );
        continuitySlider.setValue( movementConstraint );
        curvatureSlider.setValue( linearityConstraint );
        gradientSlider.setValue( gradientInfluence );
        blurSlider.setValue( blurRadius );
        pluginSlider.setValue( plugInInfluence );
        // Needed because sliders whose value does not change fire no event and so push nothing.
        pushParametersToEngine ();
    }
    
    // put slider values for engine
    public final void pushParametersToEngine () {
        // The scaling here must match stateChanged: divide by 50 for continuity, curvature,
        // gradient and plug-in, and by 5 for blur.
        AnnotationShape.divisor = windowSizeSlider.getValue ();
        DistanceTracer.setContinuity( continuitySlider.getValue() / 50.0 );
        DistanceTracer.setCurvature( curvatureSlider.getValue() / 50.0 );
        DistanceTracer.setGradient( gradientSlider.getValue() / 50.0 );
        DistanceTracer.setBlur( blurSlider.getValue() / 5.0 );
        AnnotationShape.radius = bandWidthSlider.getValue();
        AnnotationShape.pathWidth = offsetSlider.getValue();
        DistanceTracer.setPluginInfluence( pluginSlider.getValue() / 50.0 );
    }
    
    // back-ground action after selection in list
    public final void valueChanged ( ListSelectionEvent event ) { }
    /**
     * Nothing is applied on focus gain; fields are read only on Enter or when focus leaves them.
     */
    public final void focusGained ( FocusEvent event ) { }
    
    /**
     * Leaving any field applies all the fields, the same as pressing Enter. Pressing Enter and
     * then tabbing away parses twice, and the second pass changes nothing because the fields
     * already match the sliders.
     */
    public final void focusLost ( FocusEvent event ) {
        if ( event.getSource() == windowSizeField || event.getSource() == bandWidthField || event.getSource() == offsetField
         || event.getSource() == continuityField || event.getSource() == curvatureField
         || event.getSource() == gradientField || event.getSource() == blurField || event.getSource() == pluginField) {
            applyFieldValues ();
        }
    }
}
