package comum.basedados;

/**
 * Uma atualização do banco de dados.
 *
 */
public abstract class Atualizacao {

    /**
     * Aplica a atualização.
     *
     * @throws Exception caso ocorra algum erro.
     */
    protected abstract void atualizar() throws Exception;
}
