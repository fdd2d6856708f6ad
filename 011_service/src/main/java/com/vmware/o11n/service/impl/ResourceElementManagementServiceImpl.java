/*
 * Stores and serves resource elements, their single content rows and the tree of categories that
 * holds them, by turning model objects into JPA entities through fromModel and toModel and saving
 * them through four Spring Data repositories. Every write that changes what a category holds ends
 * by recomputing that category's checksum from its contents' checksums, then writing a log entry
 * and sending JMS notices to the object and its parent. Most public methods catch every exception,
 * log it and return null, an empty value or nothing, so callers see failure as a missing result
 * rather than a thrown error. Deletes cascade by hand: a category removes its access rights,
 * elements, contents, signatures and subcategories before itself.
 */
package com.vmware.o11n.service.impl;

import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.service.IResourceElementManagementService;
import com.vmware.o11n.service.domain.VmoAccessrights;
import com.vmware.o11n.service.domain.VmoContentsignature;
import com.vmware.o11n.service.domain.VmoResourceelement;
import com.vmware.o11n.service.domain.VmoResourceelementcategory;
import com.vmware.o11n.service.domain.VmoResourceelementcontent;
import com.vmware.o11n.service.repository.ContentSignatureRepository;
import com.vmware.o11n.service.repository.ResourceElementCategoryRepository;
import com.vmware.o11n.service.repository.ResourceElementContentRepository;
import com.vmware.o11n.service.repository.ResourceElementRepository;
import com.vmware.o11n.service.repository.Specs;
import com.vmware.o11n.service.support.DunesObjectConvertor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ResourceElementManagementServiceImpl extends AbstractManagementService implements IResourceElementManagementService {

	/**
	 * Stores the element entities, keyed by string id.
	 */
	@Autowired
	private ResourceElementRepository repository;
	
	/**
	 * Stores the content rows, each linked to an element by its element id; it also supplies the
	 * per-category checksum query.
	 */
	@Autowired
	private ResourceElementContentRepository contentRepository;
	
	/**
	 * Stores categories, which form a tree through the parent category id and carry the computed
	 * checksum.
	 */
	@Autowired
	private ResourceElementCategoryRepository categoryRepository;
	
	/**
	 * Stores one signature per content row, looked up by the content row's id; used here only when
	 * deleting elements.
	 */
	@Autowired
	private ContentSignatureRepository contentSignatureRepository;
	
	@Override
	@Transactional(readOnly = true)
	public ResourceElement getResourceElementForId(String id) throws DunesServerException {
		ResourceElement retResElt = null;
		VmoResourceelement entity = findResourceElementForId(id);
		if (entity != null) {
			retResElt = entity.toModel();
		}
		return retResElt;
	}
	
	@Override
	public ResourceElement insertResourceElement(ResourceElement resElt) throws DunesServerException {
		ResourceElement retResElt = null;
		if (resElt != null) {
			try {
				VmoResourceelement entity = VmoResourceelement.newInstance();
				entity.fromModel(resElt);
				// The category is checked before anything is written, so an unknown category id
				// stores nothing; the IOException is caught below and gives a null result.
				if (findResourceElementCategoryForId(entity.getCategoryId()) == null) {
					throw new IOException("Unable to find resource category with ID: "+entity.getCategoryId());
				}
				// Version history is written under the id the new entity already holds, before the
				// entity itself is saved.
				insertVersionHistory(entity.getId());
				entity = repository.save(entity);
				
				// Each element gets exactly one content row here, created with no content and
				// linked by the saved element's id, then signed.
				VmoResourceelementcontent newContent = new VmoResourceelementcontent();
				newContent.setElementId(entity.getId());
				newContent = contentRepository.save(newContent);
				signContent(newContent.toModel(), true);
				
				retResElt = entity.toModel();
				
				//now write the categorychecksum..
				recalculateCategoryChecksum(retResElt.getResourceElementCategoryId());
				
				// The log entry and parent notice come only after the checksum step, so a missing
				// category there skips both.
				writeInLog(retResElt, "ResourceElement created", "ResourceElement '"+retResElt.getName()+"' created.");
				
				jmsHelper.notifyDunesParentObjectUpdated(retResElt.getResourceElementCategoryId(), false);
			} catch (Exception ex) {
				retResElt = null;
				log.warn("Unable to insert a ResourceElement", ex);
			}
		}
		return retResElt;
	}
	
	//does not compute the checksum again!!!!
	@Override
	public void updateResourceElementOnly(ResourceElement resElt) throws DunesServerException {
		if (resElt != null) {
			try {
				VmoResourceelement entity = findResourceElementForId(resElt.getId());
				if (entity != null) {
					// Read before fromModel overwrites it, so a move between categories can still
					// be seen afterwards.
					String originalCategoryId = entity.getCategoryId();
					entity.fromModel(resElt);
					repository.save(entity);
					ResourceElement newResElt = entity.toModel();
					
					jmsHelper.notifyDunesObjectUpdated(newResElt, false);

					writeInLog(newResElt, "ResourceElement saved", "ResourceElement '"+newResElt.getName()+"' saved.");
					
					//check if moved to other category..
					if (!originalCategoryId.equals(newResElt.getResourceElementCategoryId())) {
						jmsHelper.notifyDunesParentObjectUpdated(originalCategoryId, false); //new callback to the parent!
						jmsHelper.notifyDunesParentObjectUpdated(newResElt.getResourceElementCategoryId(), false); //new callback to the parent!
					}
				}
			} catch (Exception ex) {
				log.warn("Unable to update a ResourceElement", ex);
			}
		}
	}

	@Override
	public void deleteResourceElement(ResourceElement resElt) throws DunesServerException {
		if (resElt != null) {
			try {
				VmoResourceelement entity = findResourceElementForId(resElt.getId());
				if (entity != null) {
					// Kept before deletion because the entity is gone once deleteWithContent
					// returns, yet the checksum still needs the category.
					String categoryId = entity.getCategoryId();
					deleteWithContent(entity, false);
					//now write the categorychecksum..
					recalculateCategoryChecksum(categoryId);
				}
			} catch (Exception ex) {
				log.warn("Unable to delete ResourceElement ('"+resElt.getId()+"')", ex);
			}
		}
	}
		
	@Override
	public ResourceElement insertNewResourceElement(ResourceElement resElt, ResourceElementContent content, VersionHistory vh) throws DunesServerException {
		ResourceElement retResElt = null;
		if (resElt != null) {
			try {
				VmoResourceelement entity = VmoResourceelement.newInstance();
				entity.fromModel(resElt);
				entity = repository.save(entity);
				
				VmoResourceelementcontent newContent = new VmoResourceelementcontent();
				newContent.setElementId(entity.getId());
				// Dereferences content without a null check; a null content throws, is caught, and
				// the method returns null.
				newContent.setContent(content.getContent());
				newContent.setObfuscationOwner(content.getObfuscationOwner());
				newContent = contentRepository.save(newContent);
				// Here the version history is written after the element and content are saved.
				insertNewVersionHistory(entity.getId(), vh);
				signContent(newContent.toModel(), true);
				
				retResElt = entity.toModel();
				
				//now write the categorychecksum..
				recalculateCategoryChecksum(retResElt.getResourceElementCategoryId());

				writeInLog(retResElt, "ResourceElement created", "ResourceElement '"+retResElt.getName()+"' created.");
		
				jmsHelper.notifyDunesParentObjectUpdated(retResElt.getResourceElementCategoryId(), false);
			} catch (Exception ex) {
				retResElt = null;
				log.warn("Unable to insert new ResourceElement", ex);
			}
		}
		return retResElt;
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<ResourceElement> getResourceElements(ResourceElementCategory category) throws DunesServerException {
		List<ResourceElement> retList = null;
		if (category != null && category.getId() != null) {
			try {
				List<VmoResourceelement> col = findResourceElementsForCategoryId(category.getId());
				retList = DunesObjectConvertor.convertEntityToModelObjects(col);
			} catch (Exception ex) {
				retList = null;
				log.warn("Unable to get ResourceElements for a category", ex);
			}
		}
		return retList;
	}

	@Override
	public ResourceElement importResourceElement(ResourceElement resElt, ResourceElementContent content, VersionHistory vh, ContentSignature sig) throws DunesServerException {
		ResourceElement retResElt = null;
		boolean isInserted = false;
		if (resElt != null && content != null) {
			try {
				VmoResourceelement entity = null;
				// Three cases: no id makes a new entity with its own id; an id that exists updates
				// that entity; an id that does not exist creates a new entity with that same id,
				// so imported ids stay the same.
				if (resElt.getId() == null) {
					entity = VmoResourceelement.newInstance();
					isInserted = true;
				} else {
					VmoResourceelement old = findResourceElementForId(resElt.getId());
					if (old != null) {
						isInserted = false;
						entity = old;
					} else {
						entity = VmoResourceelement.newInstance(resElt.getId());
						isInserted = true;
					}
				}
				entity.fromModel(resElt);
				entity = repository.save(entity);
				
				//content
				content.setResourceElementId(entity.getId());
				// Reuses the element's first content row if one exists, otherwise makes a new one,
				// so a re-import overwrites rather than adds content.
				VmoResourceelementcontent contentEntity = findResourceElementContentForResourceElementId(entity.getId());
				if (contentEntity == null) {
					contentEntity = new VmoResourceelementcontent();
				}
				contentEntity.fromModel(content);
				contentEntity = contentRepository.save(contentEntity);
				
				vh.setDunesObjectId(entity.getId());
				// The signature is copied into the version history only when the history has none
				// and the signature holds at least one byte.
				if (vh.getLastContentSignature() == null && sig != null && sig.signature != null && sig.signature.length > 0) {
					vh.setLastContentSignature(sig.getSignature());
				}
				importVersionHistory(entity.getId(), vh);
				
				// Unlike the other write paths, the imported signature is stored as given instead
				// of calling signContent.
				createOrUpdateContentSignature(sig, contentEntity.getId());
				
				retResElt = entity.toModel();
				recalculateCategoryChecksum(retResElt.getResourceElementCategoryId());
				
				// isInserted picks the wording of the log entry and which notice goes out: a new
				// element refreshes its parent category, an existing one notifies the element
				// itself.
				if (isInserted) {
					writeInLog(retResElt, "ResourceElement created (via import)", "ResourceElement '"+retResElt.getName()+"' created (via import).");
					jmsHelper.notifyDunesParentObjectUpdated(retResElt.getResourceElementCategoryId(), false);
				} else {
					writeInLog(retResElt, "ResourceElement saved (via import)", "ResourceElement '"+retResElt.getName()+"' saved (via import).");
					jmsHelper.notifyDunesObjectUpdated(retResElt, false);
				}
			} catch (Exception ex) {
				retResElt = null;
				log.warn("Unable to import a ResourceElement", ex);
			}
		}
		return retResElt;
	}


	@Override
	@Transactional(readOnly = true)
	public ResourceElementContent getResourceElementContent(ResourceElement resElt) throws DunesServerException {
		ResourceElementContent retContent = null;
		if (resElt != null) {
			try {
				VmoResourceelementcontent contentEntity = findResourceElementContentForResourceElementId(resElt.getId());
				if (contentEntity != null) {
					retContent = contentEntity.toModel();
				}
			} catch (Exception ex) {
				retContent = null;
				log.warn("Unable to get ResourceElementContent for resourceElementId '"+resElt.getId()+"'", ex);
			}
		}
		return retContent;
	}

	@Override
	public ResourceElementContent updateResourceElementWithContent(ResourceElement resElt, ResourceElementContent content) throws DunesServerException {
		ResourceElementContent updatedContent = null;
		if (content != null) {
			try {
				// resElt is used without a null check; a null element throws, is caught and
				// logged, and the method returns null.
				VmoResourceelement entity = findResourceElementForId(resElt.getId());
				// The content is found by its own id, not by the element id, so the content model
				// must carry the stored row's id.
				VmoResourceelementcontent contentEntity = findResourceElementContentForId(content.getId());
				if (entity != null) {
					entity.fromModel(resElt);
					repository.save(entity);
				}
				if (contentEntity != null) {
					contentEntity.fromModel(content);
					contentEntity = contentRepository.save(contentEntity);
					updatedContent = contentEntity.toModel();
					signContent(updatedContent, true);
				}
				
				//now write the categorychecksum..
				if (resElt.getResourceElementCategoryId() != null) {
					recalculateCategoryChecksum(resElt.getResourceElementCategoryId());
				} 
				
				// Logging and the notice use the caller's model, so they happen even when neither
				// entity was found.
				writeInLog(resElt, "ResourceElement saved", "ResourceElement '"+resElt.getName()+"' saved.");
				
				jmsHelper.notifyDunesObjectUpdated(resElt, false);
			} catch (Exception ex) {
				log.warn("Unable to update ResourceElementContent for id '"+content.getId()+"'", ex);
			}
		}
		return updatedContent;
	}
	
	@Override
	public ResourceElementCategory insertResourceElementCategory(ResourceElementCategory category) throws DunesServerException {
		ResourceElementCategory retCat = null;
		if (category != null) {
			try {
				VmoResourceelementcategory entity = new VmoResourceelementcategory();
				entity.fromModel(category);
				entity = categoryRepository.save(entity);
				retCat = entity.toModel();
				
				if (retCat.getParentResourceElementCategoryId() == null) {
					jmsHelper.notifyDunesObjectInsertedInRoot(retCat, false);
				} else {
					jmsHelper.notifyDunesParentObjectUpdated(retCat.getParentResourceElementCategoryId(), false);
				}
			} catch (Exception ex) {
				retCat = null;
				log.warn("Unable to insert a ResourceElementCategory", ex);
			}
		}
		return retCat;
	}
	
	@Override
	public void updateResourceElementCategory(ResourceElementCategory category) throws DunesServerException {
		if (category != null) {
			try {
				VmoResourceelementcategory entity = findResourceElementCategoryForId(category.getId());
				if (entity != null) {
					// Read before fromModel so the old parent can be compared with the new one.
					String originalParentId = entity.getParentCategoryId();
					entity.fromModel(category);
					categoryRepository.save(entity);
					
					jmsHelper.notifyDunesObjectUpdated(entity.toModel(), false);

					//check if moved to other category..
					if (category.getParentResourceElementCategoryId() != null) {
						if (!category.getParentResourceElementCategoryId().equals(originalParentId)) {
							if (originalParentId != null) {
								jmsHelper.notifyDunesParentObjectUpdated(originalParentId, false);
							} else {
								jmsHelper.notifyDunesObjectRemovedInRoot(category, false);
							}
							jmsHelper.notifyDunesParentObjectUpdated(category.getParentResourceElementCategoryId(), false);
						}
					} else {
						if (originalParentId != null) {
							jmsHelper.notifyDunesParentObjectUpdated(originalParentId, false);
							jmsHelper.notifyDunesObjectInsertedInRoot(category, false);
						}
					}
				}
			} catch (Exception ex) {
				log.warn("Unable to update a ResourceElementCategory", ex);
			}
		}
	}

	@Override
	public void deleteResourceElementCategory(ResourceElementCategory category) throws DunesServerException {
		if (category != null) {
			try {
				VmoResourceelementcategory entity = findResourceElementCategoryForId(category.getId());
				if (entity != null) {
					delete(entity);
				}
			} catch (Exception ex) {
				log.warn("Unable to delete ResourceElementCategory ('"+category.getId()+"')", ex);
			}
		}
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<ResourceElementCategory> getRootResourceElementCategorys() throws DunesServerException {
		List<ResourceElementCategory> retList = null;
		try {
			Specification<VmoResourceelementcategory> rootCategoriesSpec = Specs.rootCategoriesSpec();
			List<VmoResourceelementcategory> entitiesCol = categoryRepository.findAll(rootCategoriesSpec, new Sort("name"));
			retList = DunesObjectConvertor.convertEntityToModelObjects(entitiesCol);
		} catch (Exception ex) {
			retList = new ArrayList<ResourceElementCategory>();
			log.warn("Unable to find all root ResourceElementCategories", ex);
		}
		return retList;
	}

	@Override
	@Transactional(readOnly = true)
	public ResourceElementCategory getResourceElementCategory(ResourceElement resElt) throws DunesServerException {
		ResourceElementCategory retCat = null;
		if (resElt != null && resElt.getResourceElementCategoryId() != null) {
			try {
				VmoResourceelementcategory entity = findResourceElementCategoryForId(resElt.getResourceElementCategoryId());
				if (entity != null) {
					retCat = entity.toModel();
				} 
			} catch (Exception ex) {
				retCat = null;
				log.warn("Unable to get ResourceElementCategory ('"+resElt.getResourceElementCategoryId()+"')", ex);
			}
		}
		return retCat;
	}

	@Override
	@Transactional(readOnly = true)
	public ResourceElementCategory getParentResourceElementCategory(ResourceElementCategory category) throws DunesServerException {
		ResourceElementCategory retCat = null;
		if (category != null && category.getParentResourceElementCategoryId() != null) {
			try {
				VmoResourceelementcategory entity = findResourceElementCategoryForId(category.getParentResourceElementCategoryId());
				if (entity != null) {
					retCat = entity.toModel();
				} 
			} catch (Exception ex) {
				retCat = null;
				log.warn("Unable to get parent ResourceElementCategory object for a category", ex);
			}
		}
		return retCat;
	}

	@Override
	@Transactional(readOnly = true)
	public List<ResourceElementCategory> getResourceElementCategorys(ResourceElementCategory category) throws DunesServerException {
		List<ResourceElementCategory> retCategories = null;
		if (category != null) {
			try {
				Collection<VmoResourceelementcategory> entitiesCol = categoryRepository.findByParentCategoryIdOrderByNameAsc(category.getId());
				retCategories = DunesObjectConvertor.convertEntityToModelObjects(entitiesCol);
			} catch (Exception ex) {
				retCategories = null;
				log.warn("Unable to get ResourceElementCategory objects for a parent category", ex);
			}
		}
		return retCategories;
	}
	
	@Override
	@Transactional(readOnly = true)
	public long getChildsCountForResourceElementCategory(ResourceElementCategory category) throws DunesServerException {
		long result = 0;
		if (category != null && category.getId() != null) {
			try {
				Specification<VmoResourceelementcategory> categoriesSpec = Specs.parentCategoriesSpec(category.getId());
				result = categoryRepository.count(categoriesSpec);
			} catch (Exception ex) {
				log.warn("Unable to get childs counts for a ResourceElementCategory", ex);
			}
			
			// A separate try so that a failed category count still lets the element count be
			// added; the first failure leaves result at 0 before the elements are added.
			try {
				result += repository.count(Specs.resourceCategorySpec(category.getId()));
			} catch (Exception ex) {
				log.warn("Unable to get childs count for a ResourceElement", ex);
			}
		}
		return result;
	}
	
	/**
	 * Turns a null id and any repository exception into a null result, so callers only test for
	 * null.
	 */
	private VmoResourceelement findResourceElementForId(String anId) {
		VmoResourceelement entity = null;
		if (anId != null) {
			try {
				entity = repository.findOne(anId);
			} catch (Exception ex) {
				entity = null;
			}
		}
		return entity;
	}
	
	/**
	 * Returns null, not an empty list, for a null category id or a failed query.
	 */
	private List<VmoResourceelement> findResourceElementsForCategoryId(String categoryId) {
		List<VmoResourceelement> col = null;
		if (categoryId != null) {
			try {
				col = repository.findByCategoryIdOrderByNameAsc(categoryId);
			} catch (Exception ex) {
				col = null;
			}
		}
		return col;
	}
	
	
	/**
	 * Removes one element and all rows that depend on it, then notifies clients; notifyLocalClient
	 * is passed through to both notices.
	 */
	private void deleteWithContent(VmoResourceelement entity, boolean notifyLocalClient) throws DunesServerException {
		// The model is built first so the notices at the end still carry the name and category
		// after the row is deleted.
		ResourceElement resElt = entity.toModel();
		String entityId = entity.getId();
		// must retrieve relative contents and signatures for cleanup
		List<VmoResourceelementcontent> resElemContents = contentRepository.findByElementId(entityId);
		final List<VmoContentsignature> contentSignatures = findContentSignatures(resElemContents);
		final Collection<VmoAccessrights> ars = findAccessRightsByOnwerId(entityId);
		
		deleteVersionHistoryForDunesObject(entity.getId(), "ResourceElement", null);
		// Order of removal: version history, access rights, the element, its content rows, then
		// the signatures gathered from those rows before they were deleted.
		for (VmoAccessrights ar : ars) {
			delete(ar);
		}
		
		repository.delete(entity);
		
		if(resElemContents != null) {
			// delete all relative contents
			for (VmoResourceelementcontent content : resElemContents) {
				contentRepository.delete(content);
			}
		}
		
		for (VmoContentsignature signature : contentSignatures) {
			contentSignatureRepository.delete(signature);
		}
		
		jmsHelper.notifyDunesObjectDeleted(resElt, notifyLocalClient);
		jmsHelper.notifyDunesParentObjectUpdated(resElt.getResourceElementCategoryId(), notifyLocalClient); //new callback to the parent!
	}

	/**
	 * Collects the signature of each content row, looked up by the row's id; a row with no
	 * signature is logged and skipped, so the result can be shorter than the input.
	 */
	private List<VmoContentsignature> findContentSignatures(List<VmoResourceelementcontent> resElemContents) {
		if (resElemContents == null) {
			return Collections.emptyList();
		}

		final List<VmoContentsignature> contentSignatures = new ArrayList<VmoContentsignature>(resElemContents.size());
		for (VmoResourceelementcontent content : resElemContents) {
			final VmoContentsignature contentSignature = contentSignatureRepository.findByDunesObjectId(content.getId());
			if (contentSignature != null) {
				contentSignatures.add(contentSignature);
			} else {
				log.warn("Missing content signature for resource element content {}", content.getId());
			}
		}
		return contentSignatures;
	}

	
	/**
	 * Looks up a content row by its own id; null id or failure gives null.
	 */
	private VmoResourceelementcontent findResourceElementContentForId(String anId) {
		VmoResourceelementcontent entity = null;
		if (anId != null) {
			try {
				entity = contentRepository.findOne(anId);
			} catch (Exception ex) {
				entity = null;
			}
		}
		return entity;
	}
	
	/**
	 * An element is expected to have one content row; when the query returns several, the first
	 * one returned is used.
	 */
	private VmoResourceelementcontent findResourceElementContentForResourceElementId(String anId) {
		VmoResourceelementcontent entity = null;
		if (anId != null) {
			try {
				List<VmoResourceelementcontent> col = contentRepository.findByElementId(anId);
				if (col != null && !col.isEmpty()) {
					entity = col.iterator().next();
				}
			} catch (Exception ex) {
				entity = null;
			}
		}
		return entity;
	}
		
	/**
	 * Looks up a category by id; null id or failure gives null, which insertResourceElement and
	 * the checksum update treat as an unknown category.
	 */
	private VmoResourceelementcategory findResourceElementCategoryForId(String anId) {
		VmoResourceelementcategory entity = null;
		if (anId != null) {
			try {
				entity = categoryRepository.findOne(anId);
			} catch (Exception ex) {
				entity = null;
			}
		}
		return entity;
	}
	/**
	 * Throws IOException for an unknown category, which in turn makes the callers' catch blocks
	 * give up before logging and notifying.
	 */
	private void updateResourceElementCategoryChecksum(String categoryId, String checksum) throws IOException{
		VmoResourceelementcategory elementCategory = findResourceElementCategoryForId(categoryId);
		if(elementCategory == null){
			throw new IOException("Unable to find resource category with ID: "+categoryId);
		}
		elementCategory.setChecksum(checksum);
		categoryRepository.save(elementCategory);
	}
	
	/**
	 * Returns the direct subcategories, or null for a null id or failed query; used by the
	 * recursive delete.
	 */
	private List<VmoResourceelementcategory> findResourceElementCategoriesForCategoryId(String categoryId) {
		List<VmoResourceelementcategory> col = null;
		if (categoryId != null) {
			try {
				col = categoryRepository.findByParentCategoryIdOrderByNameAsc(categoryId);
			} catch (Exception ex) {
				col = null;
			}
		}
		return col;
	}
	
	/**
	 * Deletes depth first: access rights, then each element with its content, then each
	 * subcategory through the same method, and the category row last.
	 */
	private void delete(VmoResourceelementcategory entity) throws DunesServerException {
		ResourceElementCategory category = entity.toModel();
		deleteAccessRights(entity.getId());
		
		Collection<VmoResourceelement> cfgElts = findResourceElementsForCategoryId(entity.getId());
		if (cfgElts != null && !cfgElts.isEmpty()) {
			for (VmoResourceelement cfgElt : cfgElts) {
				// Element deletions here pass notifyLocalClient as true, while a direct
				// deleteResourceElement passes false.
				deleteWithContent(cfgElt, true);
			}
		}
		Collection<VmoResourceelementcategory> cats = findResourceElementCategoriesForCategoryId(entity.getId());
		if (cats != null && !cats.isEmpty()) {
			for (VmoResourceelementcategory cat : cats) {
				delete(cat);
			}
		}
		
		categoryRepository.delete(entity);
		jmsHelper.notifyDunesObjectDeleted(category, false);
		// A root category has no parent to notify; a child category tells its parent with the
		// local-client flag set.
		if (category.getParentResourceElementCategoryId() != null) {
			jmsHelper.notifyDunesParentObjectUpdated(category.getParentResourceElementCategoryId(), true); //new callback to the parent!
		}
	}

	/**
	 * Recomputes and stores the checksum of one category; called after every write that changes
	 * the category's elements or content.
	 */
	private void recalculateCategoryChecksum(String elementCategoryId) throws IOException {
		String categoryChecksum = calculateCateforyChecksum(elementCategoryId);
		updateResourceElementCategoryChecksum(elementCategoryId, categoryChecksum);
	
	}

	
	/**
	 * Appends the checksums of the category's contents in the order the query returns them and
	 * hashes the result with MD5 as hex; for example checksums a1 and b2 give md5Hex of a1b2.
	 */
	private String calculateCateforyChecksum(String categoryId) {
		//how to get all the checksums, use a query!!
		List<String> elementCheckSums = contentRepository.getChecksumByCategoryId(categoryId);
		StringBuilder strBuffer = new StringBuilder();
		for(String elChecksum: elementCheckSums){
			strBuffer.append(elChecksum);
		}
		// A category with no contents gets an empty string, not the hash of an empty string.
		String categoryChecksum = "";
		if(strBuffer.length() > 0){
			categoryChecksum = DigestUtils.md5Hex(strBuffer.toString()); //compute the new hash
		}
		return categoryChecksum;
	}


}
