package actiondialog;

import com.sun.rowset.CachedRowSetImpl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class ActionDialog extends JDialog {

    JTable table;
    JScrollPane scrollPane;
    AbstractTableModel model;
    Connection sqlConnection;
    String tableName;
    String sessionId;
    String userId;
    CachedRowSetImpl crs;

    public static enum ActionMode {

        Never, Query, QueryUser, Session, Allways, AllwaysUser
    };

    private void updateRowSet() {
        if (sqlConnection != null) {
            try {
                DatabaseMetaData meta = sqlConnection.getMetaData();
                ResultSet rs = meta.getTables(null, null, tableName, null);
                boolean tableExists = rs.next();
                rs.close();
                if (tableExists) {
                    Statement statement = sqlConnection.createStatement();
                    rs = statement.executeQuery("select id,date,type,data,session_id,user_id,query from " + tableName);
                    crs = new CachedRowSetImpl();
                    crs.populate(rs);
                    statement.close();
                }
            } catch (SQLException ex) {
                Logger.getLogger(ActionDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void updateAndSetVisible() {
        updateRowSet();
        model.fireTableDataChanged();
        pack();
        setVisible(true);
    }

    private int computeRowCount() {
        if (crs != null) {
            try {
                crs.beforeFirst();
                int res = 0;
                while (crs.next()) {
                    res++;
                }
                crs.beforeFirst();
                return res;
            } catch (SQLException ex) {
                Logger.getLogger(ActionDialog.class.getName()).log(Level.SEVERE, null, ex);
                return 0;
            }
        }
        return 0;
    }

    public ActionDialog(Window window, Connection _sqlConnection, String _tableName, String _sessionId, String _userId) {

        super((Frame) window, "Действия", true);

        sqlConnection = _sqlConnection;
        tableName = _tableName;
        sessionId = _sessionId;
        userId = _userId;

        final String[] columnNames = {
            "Дата",
            "Тип",
            "Действие",
            "Область применения"};

        updateRowSet();

        model = new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return computeRowCount();
            }

            @Override
            public int getColumnCount() {
                return columnNames.length;
            }

            @Override
            public String getColumnName(int columnIndex) {
                return columnNames[columnIndex];
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return String.class;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                if (crs != null) {
                    if (rowIndex >= computeRowCount()) {
                        return null;
                    }
                    try {
                        crs.absolute(rowIndex + 1);

                        switch (columnIndex) {
                            case 0:
                                Object dateObject = crs.getObject(2);
                                return dateObject.toString();
                            case 1:
                                Object typeObject = crs.getObject(3);
                                String type = typeObject.toString();
                                if ("union".equals(type)) {
                                    return "склейка";
                                } else if ("delete".equals(type)) {
                                    return "удаление";
                                } else if ("rename".equals(type)) {
                                    return "переименование";
                                }
                                break;
                            case 2:
                                return crs.getObject(4).toString();
                            case 3:
                                Object sessionObject = crs.getObject(5);
                                Object userObject = crs.getObject(6);
                                Object queryObject = crs.getObject(7);
                                String userString = userObject == null ? null : userObject.toString();
                                if (sessionObject != null) {
                                    String sessionId = sessionObject.toString();
                                    return sessionId.equals(ActionDialog.this.sessionId) ? "для этой сессии" : "для другой сессии";
                                }
                                if (queryObject != null) {
                                    String query = queryObject.toString();
                                    return userString == null ? "для запроса: " + query : (userString.equals(ActionDialog.this.userId) ? "для меня и запроса: " + query : "для другого пользователя и запроса: " + query);
                                }
                                return userString == null ? "для всех" : (userString.equals(ActionDialog.this.userId) ? "для меня" : "для другого пользователя");
                            default:
                                return null;
                        }
                        return null;
                    } catch (SQLException ex) {
                        Logger.getLogger(ActionDialog.class.getName()).log(Level.SEVERE, null, ex);
                        return null;
                    }
                }
                return null;
            }

            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void addTableModelListener(TableModelListener l) {
                super.addTableModelListener(l);
            }

            @Override
            public void removeTableModelListener(TableModelListener l) {
                super.removeTableModelListener(l);
            }

        };

        table = new JTable(model);
        table.setAutoCreateRowSorter(true);
        table.getColumnModel().getColumn(0).setPreferredWidth(160);
        table.getColumnModel().getColumn(1).setPreferredWidth(140);
        table.getColumnModel().getColumn(2).setPreferredWidth(400);
        table.getColumnModel().getColumn(3).setPreferredWidth(400);
        table.addKeyListener(new KeyListener() {

            public void keyTyped(KeyEvent e) {
            }

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    delete();
                }
            }

            public void keyReleased(KeyEvent e) {
            }
        });

        final JButton deleteButton = new JButton("Удалить");
        deleteButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                delete();
            }
        });
        add(deleteButton, BorderLayout.PAGE_END);

        //Create the scroll pane and add the table to it.
        scrollPane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        table.setFillsViewportHeight(true);
        scrollPane.setPreferredSize(new Dimension(800, 600));
        add(scrollPane);

        pack();
    }

    void delete() {
        if (sqlConnection != null) {
            LinkedList<Integer> idList = new LinkedList<Integer>();
            for (int i : table.getSelectedRows()) {
                try {
                    crs.absolute(table.convertRowIndexToModel(i) + 1);
                    int id = crs.getInt("id");
                    idList.add(id);
                } catch (SQLException ex) {
                    Logger.getLogger(ActionDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            for (int id : idList) {
                try {
                    String sql = "delete from " + tableName + "\n"
                            + " where id='" + id + "'";
                    Statement statement = sqlConnection.createStatement();
                    statement.executeUpdate(sql);
                    statement.close();
                } catch (SQLException ex) {
                    Logger.getLogger(ActionDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            updateRowSet();
            model.fireTableDataChanged();
            repaint();
        }
    }
}
