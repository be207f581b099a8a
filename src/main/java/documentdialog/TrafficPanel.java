/*
 * Swing panel that lists, in a one-column read-only table, the lines of a UTF-8 file that contain
 * the part of an id after its first slash. showTraffic clears the rows and reads the file on a new
 * thread. Up to 1000 matching lines go into a synchronized list that backs the table model. The
 * table is then told about the new rows through the event thread, and the label shows progress,
 * the matched id or "error".
 */
package documentdialog;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class TrafficPanel extends JPanel {
    
    JLabel queryLabel;
    JTable table;
    AbstractTableModel tableModel;
    JScrollPane scrollPane;
    /**
     * Synchronized because the reader thread fills it while the table model reads it.
     */
    List<String> data =  Collections.synchronizedList(new ArrayList<>());
    
    public TrafficPanel() {
        super(new BorderLayout());
        
        queryLabel = new JLabel();
        table = new JTable();
        // Rows come straight from data under a single "json" column; editing is refused.
        table.setModel(tableModel = new AbstractTableModel() {
            public int getRowCount() {
                return data.size();
            }
            public int getColumnCount() {
                return 1;
            }
            public String getColumnName(int columnIndex) {
                return "json";
            }
            public Class<?> getColumnClass(int columnIndex) {
                return String.class;
            }
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }
            public Object getValueAt(int rowIndex, int columnIndex) {
                return data.get(rowIndex);
            }
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
            public void addTableModelListener(TableModelListener l) {
                super.addTableModelListener(l);
            }
            public void removeTableModelListener(TableModelListener l) {
                super.removeTableModelListener(l);
            }
        });
        table.setFillsViewportHeight(true);
        scrollPane = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        add(queryLabel, BorderLayout.PAGE_START);
        add(scrollPane, BorderLayout.CENTER);
    }
    
    public void showTraffic(String id, final String file) {
        // Rows from the previous call are dropped before the new read begins.
        data.clear();
        queryLabel.setText("processing ...");
        repaint();
        
        // Splits at the first slash only. For example, "abc/def/1" gives shortId "def/1"; an id
        // with no slash returns here, and the label keeps saying "processing ...".
        String[] strings = id.split("/", 2);
        if (strings.length < 2) {
            return;
        }
        final String shortId = strings[1];
        new Thread(new Runnable() {
            public void run() {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                    String line = null;
                    System.out.println(table.getHeight());
                    System.out.println(scrollPane.getHeight());
                    // Stops at end of file or once 1000 lines are collected; readLine runs before
                    // the size check, so one extra line is read and dropped at the limit.
                    while ((line = reader.readLine()) != null && data.size() < 1000) {
                        // Plain substring match anywhere in the line.
                        if (line.contains(shortId)) {
                            data.add(line);
                        }
                    }
                    System.out.println(table.getHeight());
                    System.out.println(scrollPane.getHeight());
                    queryLabel.setText("Traffic for: " + shortId);
                    scrollPane.repaint();
                    // One rows-inserted event covers every collected row; for example, 250 lines
                    // fire rows 0 to 249 on the event thread.
                    SwingUtilities.invokeLater(() -> tableModel.fireTableRowsInserted(0, data.size() - 1));
                    repaint();
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(TrafficPanel.class.getName()).log(Level.SEVERE, null, ex);
                    queryLabel.setText("error");
                } catch (IOException ex) {
                    Logger.getLogger(TrafficPanel.class.getName()).log(Level.SEVERE, null, ex);
                    queryLabel.setText("error");
                }
            }
        }).start();
    }
    
}
