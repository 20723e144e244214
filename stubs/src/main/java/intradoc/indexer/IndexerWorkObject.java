// Stand-in for the host's class: the indexer's work object and its configuration.
package intradoc.indexer;

public class IndexerWorkObject {
  public IndexerConfig m_config;
}
