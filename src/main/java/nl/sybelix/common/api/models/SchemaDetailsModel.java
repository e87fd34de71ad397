/*
 * Pairs one schema summary from SchemaModel with SchemaUserId.
 */
package nl.sybelix.common.api.models;

public class SchemaDetailsModel {

    public SchemaModel.SchemaSamenvatting Schema;
    public int SchemaUserId;
}
