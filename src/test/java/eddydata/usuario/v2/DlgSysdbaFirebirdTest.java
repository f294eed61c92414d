/*
 * Runs getSysdbaPassword on a plain thread, because the modal dialog blocks the caller until it
 * closes. The test thread finds the open dialog, then types and clicks OK on the Swing event
 * thread. Finally it checks the returned password and the saved one.
 */
package eddydata.usuario.v2;

import static org.junit.Assert.assertEquals;

import comum.basedados.BancoTeste;
import componente.Acesso;

import java.awt.Window;
import java.sql.Connection;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Precisa de uma tela (no CI, xvfb-run).
 */
public class DlgSysdbaFirebirdTest {

    @Test
    public void semSenhaGravadaPedeNoDialogoEGrava() throws Exception {
        // criarBanco stores no password in USUARIO_SYSDBA, so the dialog must appear.
        Acesso acesso = BancoTeste.criarBanco();
        FutureTask<String> senha = new FutureTask<>(() -> {
            try (Connection c = acesso.novaTransacao()) {
                return DlgSysdbaFirebird.getSysdbaPassword(acesso, c, null);
            }
        });
        new Thread(senha).start();

        DlgSysdbaFirebird dlg = null;
        // The test polls up to 100 times at 100 ms, about 10 seconds, for the dialog to show.
        for (int i = 0; i < 100 && dlg == null; i++) {
            Thread.sleep(100);
            for (Window janela : Window.getWindows()) {
                if (janela instanceof DlgSysdbaFirebird && janela.isShowing()) {
                    dlg = (DlgSysdbaFirebird) janela;
                }
            }
        }
        DlgSysdbaFirebird aberto = dlg;
        SwingUtilities.invokeAndWait(() -> {
            aberto.txtSenha.setText("segredo");
            aberto.btnOk.doClick();
        });

        // get waits at most 10 seconds for the worker thread's result.
        assertEquals("segredo", senha.get(10, TimeUnit.SECONDS));
        assertEquals("segredo", BancoTeste.consultar(acesso, "SELECT SENHA FROM USUARIO_SYSDBA"));
    }
}
