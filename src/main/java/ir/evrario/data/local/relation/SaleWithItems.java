/*
 * Pairs one sale entity with its sale item entities through two public, mutable fields.
 */
package ir.evrario.data.local.relation;

import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;

import java.util.List;

public class SaleWithItems {
    public SaleEntity sale;
    public List<SaleItemEntity> items;
}
