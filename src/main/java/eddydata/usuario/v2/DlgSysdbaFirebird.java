package eddydata.usuario.v2;

import componente.Acesso;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Diálogo que pede a senha do SYSDBA do Firebird.
 *
 */
public class DlgSysdbaFirebird extends JDialog {

    final JPasswordField txtSenha = new JPasswordField(20);
    final JButton btnOk = new JButton("OK");

    /**
     * A senha digitada, ou null enquanto o OK não for pressionado.
     */
    private String senha;

    public DlgSysdbaFirebird(Frame parent) {
        super(parent, "Senha do SYSDBA", true);
        JButton btnCancelar = new JButton("Cancelar");
        btnOk.addActionListener(e -> {
            senha = new String(txtSenha.getPassword());
            dispose();
        });
        btnCancelar.addActionListener(e -> dispose());

        JPanel botoes = new JPanel();
        botoes.add(btnOk);
        botoes.add(btnCancelar);
        JPanel painel = new JPanel(new BorderLayout(5, 5));
        painel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        painel.add(new JLabel("Informe a senha do SYSDBA do Firebird:"), BorderLayout.NORTH);
        painel.add(txtSenha, BorderLayout.CENTER);
        painel.add(botoes, BorderLayout.SOUTH);
        setContentPane(painel);
        getRootPane().setDefaultButton(btnOk);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * @param acesso o acesso ao banco de dados.
     * @param c a transação por onde a senha é lida de USUARIO_SYSDBA e, quando digitada, gravada.
     * @param parent a janela sobre a qual o diálogo aparece.
     * @return a senha do SYSDBA gravada no banco; quando não há nenhuma, a que for digitada no
     * diálogo, que fica gravada.
     * @throws SQLException caso ocorra algum erro ou o diálogo seja cancelado.
     */
    public static String getSysdbaPassword(Acesso acesso, Connection c, Frame parent) throws SQLException {
        try (Statement stm = c.createStatement();
                ResultSet rs = stm.executeQuery("SELECT SENHA FROM USUARIO_SYSDBA")) {
            if (rs.next() && rs.getString(1) != null) {
                return rs.getString(1);
            }
        }

        DlgSysdbaFirebird dlg = new DlgSysdbaFirebird(parent);
        dlg.setVisible(true);
        if (dlg.senha == null) {
            throw new SQLException("A senha do SYSDBA não foi informada.");
        }

        try (PreparedStatement stm = c.prepareStatement("UPDATE USUARIO_SYSDBA SET SENHA = ?")) {
            stm.setString(1, dlg.senha);
            if (stm.executeUpdate() == 0) {
                try (PreparedStatement insert = c.prepareStatement("INSERT INTO USUARIO_SYSDBA (SENHA) VALUES (?)")) {
                    insert.setString(1, dlg.senha);
                    insert.executeUpdate();
                }
            }
        }
        c.commit();
        return dlg.senha;
    }
}
