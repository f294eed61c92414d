package comum.basedados;

import componente.Acesso;

/**
 * Conversão do banco de dados de 2008 para 2009; aqui, só o login como SYSDBA que as atualizações
 * usam.
 *
 */
public class Conversao2008para2009 {

    /**
     * Faz o acesso conectar-se como SYSDBA, com a senha dada, daqui em diante.
     *
     * @param acesso o acesso que passa a usar o SYSDBA.
     * @param senha a senha do SYSDBA.
     */
    static void logarSysdba(Acesso acesso, String senha) {
        acesso.alterarLogin("SYSDBA", senha);
    }
}
