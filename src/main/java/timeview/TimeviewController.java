/*
 * Builds the Swing container and menu for the timeline view, and sets or clears focus on documents
 * and source lines. The constructor makes mainPanel with a BorderLayout, puts a TimeviewPanel in
 * its centre and creates an empty TimeviewModel. projectController is assigned last, so it is
 * still null while the TimeviewPanel constructor runs. createMenu must be called afterwards,
 * because it adds the menu bar to mainPanel and its handlers read projectController and panel.
 * applyFocus marks documents and visible sources as shadowed, resetFocus clears those flags, and
 * getSourceName chooses the label the panel draws according to the menu check box.
 */
package timeview;

import graphview.ProjectController;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import timeview.source.VisibleSource;

public class TimeviewController {
    
    /**
     * Read by getSourceName and changed only through the check box made in createMenu, which also
     * takes its starting state from here.
     */
    boolean drawAlternativeLabel = false;   
    
    public ProjectController projectController;
    public JPanel mainPanel;
    public TimeviewPanel panel;
    public TimeviewModel model;
    
    public void createMenu() {
            // Строка меню.
            final JMenuBar menuBar = new JMenuBar();
            mainPanel.add(menuBar, BorderLayout.PAGE_START);
            final JMenu fileMenu = new JMenu("Файл");
            menuBar.add(fileMenu);
            final JMenuItem selectionMenuItem = new JMenuItem("Выбрать источники");
            fileMenu.add(selectionMenuItem);
            selectionMenuItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // The cast requires projectController.mainPanel to use a CardLayout, or it
                    // throws ClassCastException; the card named "Timeview panel" is then brought
                    // to the front.
                    CardLayout cl = (CardLayout) projectController.mainPanel.getLayout();
                    cl.show(projectController.mainPanel, "Timeview panel");
                }
            });
            
            
            final JCheckBoxMenuItem drawAlternativeLabelSelectMenuItem =
                    new JCheckBoxMenuItem("Отображать альтернативные метки",
                    drawAlternativeLabel);
            fileMenu.add(drawAlternativeLabelSelectMenuItem);
            drawAlternativeLabelSelectMenuItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    final JCheckBoxMenuItem source = (JCheckBoxMenuItem) e.getSource();
                    drawAlternativeLabel = source.isSelected();
                    // Repainting makes the panel fetch labels again through getSourceName with the
                    // new choice.
                    panel.repaint();
                }
            });
    }
    
    
    
    public TimeviewController(ProjectController projectController) {
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setVisible(projectController.showTimeviewPanel);
        panel = new TimeviewPanel(this);
        model = new TimeviewModel();

        mainPanel.add(panel, BorderLayout.CENTER);
        
        this.projectController = projectController;
    }
    
    
    /**
     * Shadows each model document whose id is not in docs, and each visible source whose
     * intersects check fails against the senders and all recipients of the focused documents. A
     * null or empty set shadows nothing. Example: docs = {"7"}, where document 7 goes from a to b
     * and copies c. Every other document is shadowed, and a source stays lit only if it intersects
     * {a, b, c}.
     */
    public void applyFocus(Set<String> docs) {
       
        final Set<String> relevantSources = new HashSet<String>();
        
        for (Document d : model.docs) {
            d.isShadowed = docs != null && !docs.isEmpty() && !docs.contains(d.id);
            if (docs != null && docs.contains(d.id)) {
                relevantSources.add(d.source);
                relevantSources.addAll(d.destSet);
                relevantSources.addAll(d.copySet);
                relevantSources.addAll(d.hiddenCopySet);
            }
        }
        
        for (VisibleSource s : panel.visibleSources) {
            s.setShadowed(docs != null && !docs.isEmpty() &&  !s.intersects(relevantSources));
        }
        
        panel.repaint();
    }

    /**
     * Clears only the sources in panel.visibleSources and the documents in their docs lists, so
     * documents that are on no visible line keep their flags; does nothing before the panel has
     * sources.
     */
    public void resetFocus() {
        if (panel.visibleSources != null) {
            for (VisibleSource s : panel.visibleSources) {
                s.setShadowed(false);
                s.isFocused = false;
                for (Document d : s.docs) {
                    d.isShadowed = false;
                    d.isFocused = false;
                }
            }
        }

    }
    
    
    String getSourceName(VisibleSource source) {
        return drawAlternativeLabel ? source.getAlternativeName() : source.getName();
    }
    
}
