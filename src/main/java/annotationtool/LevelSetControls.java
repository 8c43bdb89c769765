/*
 * Builds and shows an always-on-top frame of segmentation parameters: eight text fields preset to
 * default strings, scale and blur sliders with live labels, and a list for choosing the
 * edge-detection method. The constructor does all the setup and makes the frame visible. Labels
 * and inputs sit in two one-column grids side by side, so each row is paired by position. No
 * method here reads the text fields or the list; the slider values are read only to update their
 * labels.
 */
package annotationtool;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The frame listens to its own text fields and buttons as an ActionListener and to both sliders as
 * a ChangeListener.
 */
public final class LevelSetControls extends JFrame implements ActionListener, ChangeListener
{
    private JTextField iterationField;
    private JTextField expCoefficientField;
    private JTextField innerIterationField;
    private JTextField outerIterationField;
    private JTextField timeStepField;
    private JTextField bandWidthField;
    private JTextField curvatureField;
    private JTextField adhesionField;
            
    //DEFAULTS
    private String defaultIterations = "700";
    private String defaultInnerLoops = "5";
    private String defaultOuterLoops = "0";
    private String defaultBandWidth = "3";
    private String defaultExpCoefficient = "70.0";
    private String defaultTimeStep = "0.0005";
    private String defaultCurvature   = "0.025";
    private String defaultAdhesion  = "0.01";
        
    /**
     * The buttons are created when the fields are initialised, so actionPerformed can compare an
     * event source with closeButton by identity.
     */
    private JButton applyButton = new JButton("Apply");
    private JButton closeButton = new JButton("Close");
    
    /**
     * The scale slider's value N is shown as 1/N and the blur slider's as xN; stateChanged keeps
     * both labels in step.
     */
    private JSlider scaleSlider;
    private JSlider blurSlider;
    private JLabel scaleLabel;
    private JLabel blurLabel;
    
    /**
     * Raw list types holding plain strings; index 0 is selected during construction.
     */
    private JList edgeList;
    private DefaultListModel edgeModel;
    private JLabel edgeLabel;
    
    LevelSetControls(AnnotationApp owner)
    {
        this.setAlwaysOnTop(true);
        JPanel flexPanel;
        JPanel buttonPanel;
        JPanel textPanel;
        JPanel labelPanel;
        
        JLabel iterationLabel;
        JLabel expCoefficientLabel;
        JLabel innerIterationLabel;
        JLabel outerIterationLabel;
        JLabel timeStepLabel;   
        JLabel bandWidthLabel;
        JLabel curvatureLabel;
        JLabel adhesionLabel;
        
        //Initialize contentPanel
        JPanel contentPanel = new JPanel(new BorderLayout());
        // contentPanel becomes the content pane, so later add calls on the frame go into its
        // BorderLayout.
        this.setContentPane(contentPanel);

        // Each field is ten columns wide; pressing Enter in a field sends an ActionEvent to
        // actionPerformed, with that field as the source.
        iterationField = new JTextField(10);
        iterationField.setText(defaultIterations);
        iterationField.addActionListener(this);   
        iterationLabel = new JLabel("Fast Marching Iteration: ");
        iterationLabel.setLabelFor(iterationField);
       
        expCoefficientField = new JTextField(10);
        expCoefficientField.setText(defaultExpCoefficient);
        expCoefficientField.addActionListener(this);
        expCoefficientLabel = new JLabel("Fast Marching Exponential coefficient: ");
        expCoefficientLabel.setLabelFor(expCoefficientField);
        
        innerIterationField = new JTextField(10);
        innerIterationField.setText(defaultInnerLoops);
        innerIterationField.addActionListener(this);
        innerIterationLabel = new JLabel("LevelSet Inner Loop Iteration: ");
        innerIterationLabel.setLabelFor(innerIterationField);
        
        outerIterationField = new JTextField(10);
        outerIterationField.setText(defaultOuterLoops);
        outerIterationField.addActionListener(this);
        outerIterationLabel = new JLabel("LevelSet Outer Loop Iteration: ");
        outerIterationLabel.setLabelFor(outerIterationField);
        
        timeStepField = new JTextField(10);
        timeStepField.setText(defaultTimeStep);
        timeStepField.addActionListener(this);       
        timeStepLabel = new JLabel("LevelSet Time Step: ");
        timeStepLabel.setLabelFor(timeStepField);
        
        bandWidthField = new JTextField(10);
        bandWidthField.setText(defaultBandWidth);
        bandWidthField.addActionListener(this);
        bandWidthLabel = new JLabel("LevelSet Band Width: ");
        bandWidthLabel.setLabelFor(bandWidthField);
        
        curvatureField = new JTextField(10);
        curvatureField.setText(defaultCurvature);
        curvatureField.addActionListener(this);
        curvatureLabel = new JLabel("LevelSet Curvature Coefficient: ");
        curvatureLabel.setLabelFor(curvatureField);
          
        adhesionField = new JTextField(10);
        adhesionField.setText(defaultAdhesion);
        adhesionField.addActionListener(this);
        adhesionLabel = new JLabel("LevelSet Adhesion Coefficient: ");
        adhesionLabel.setLabelFor(adhesionField);
        
        // The range runs from 1 to 20, so the label goes from 1/1 to 1/20; a minimum of 1 keeps
        // the denominator from being zero.
        scaleSlider = new JSlider();
        scaleSlider.setMinimum(1);
        scaleSlider.setMaximum(20);
        scaleSlider.setValue(5);
        scaleSlider.addChangeListener(this);
        
        // Built after setValue, so the label starts as 1/5.
        scaleLabel = new JLabel("Image Scale: 1/"+scaleSlider.getValue());
        
        
        // Blur runs from 1 to 80 and starts at 1, shown as x1.
        blurSlider = new JSlider();
        blurSlider.setMinimum(1);
        blurSlider.setMaximum(80);
        blurSlider.setValue(1);
        blurSlider.addChangeListener(this);
        
        blurLabel = new JLabel("Gausian blur x"+blurSlider.getValue());
        
        edgeModel = new DefaultListModel();
        edgeList = new JList(edgeModel);
        
        edgeLabel = new JLabel("Edge Detection Algorithm");
        
        edgeModel.addElement("Sobel");
        edgeModel.addElement("Lung Edges");
        
        // Selecting index 0 means the list starts with Sobel chosen rather than with no selection.
        edgeList.setSelectedIndex(0);
        
        // flexPanel holds the inputs in one column, in the same order as the labels added to
        // textPanel below. A control added to one grid needs its label at the same position in the
        // other, or every row after it is misaligned.
        flexPanel = new JPanel();
        flexPanel.setLayout(new GridLayout(0,1));
        
        flexPanel.add(iterationField);
        flexPanel.add(expCoefficientField);      
        flexPanel.add(innerIterationField);
        flexPanel.add(outerIterationField);
        flexPanel.add(timeStepField);     
        flexPanel.add(bandWidthField);
        flexPanel.add(curvatureField);
        flexPanel.add(adhesionField);
        flexPanel.add(scaleSlider);
        flexPanel.add(blurSlider);
        flexPanel.add(edgeList);
       
        textPanel = new JPanel();
        textPanel.setLayout(new GridLayout(0,1));
        textPanel.add(iterationLabel);
        textPanel.add(expCoefficientLabel);            
        textPanel.add(innerIterationLabel);
        textPanel.add(outerIterationLabel);
        textPanel.add(timeStepLabel);
        textPanel.add(bandWidthLabel);
        textPanel.add(curvatureLabel);
        textPanel.add(adhesionLabel);
        textPanel.add(scaleLabel);
        textPanel.add(blurLabel);
        textPanel.add(edgeLabel);
       

        labelPanel = new JPanel();
        labelPanel.setLayout(new BorderLayout());
        labelPanel.add(textPanel, BorderLayout.CENTER);
        // Labels fill the centre and the inputs sit to the east at their preferred width.
        labelPanel.add(flexPanel, BorderLayout.EAST);

        
        // A titled border with 5-pixel padding frames the whole parameter block.
        labelPanel.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder("Parameters:"),
                        BorderFactory.createEmptyBorder(5,5,5,5)));
        contentPanel.add(labelPanel, BorderLayout.CENTER);
        this.add(labelPanel);
        
        buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(applyButton);
        buttonPanel.add(closeButton);
        
        applyButton.addActionListener(this);       
        closeButton.addActionListener(this);
        
        // Goes to the south edge of contentPanel because the frame forwards add calls to its
        // content pane.
        this.add(buttonPanel, BorderLayout.SOUTH);
        // pack sizes the frame to its contents before resizing is turned off;
        // setLocationRelativeTo(null) then centres it on the screen.
        pack();
        
        this.setResizable(false);
        this.setLocationRelativeTo(null);
        this.setVisible(true);
        this.setTitle("Level Set Controls");
        this.setVisible(true);
    }
    
    /**
     * Only the close button acts: it hides the frame without disposing it so it can be shown
     * again.
     */
    @Override
    public final void actionPerformed(ActionEvent e) 
    {
        if (e.getSource()==closeButton)
        {
            this.setVisible(false);
        }
    
    }

    /**
     * Both labels are refreshed on any change to either slider.
     */
    public final void stateChanged(ChangeEvent e) 
    {
        // JSlider fires a change at each value step while the knob is dragged, so the labels
        // follow the knob as it moves.
        scaleLabel.setText("Image Scale: 1/"+scaleSlider.getValue());
        
        blurLabel.setText("Gausian blur x"+blurSlider.getValue());
    }
}
