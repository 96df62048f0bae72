package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.ConstructCategory;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.TagmapEntry;
import com.elbedor.contentnode.object.cr.CrFragment;
import com.elbedor.contentnode.object.cr.CrFragmentEntry;

/**
 * Factory of content repositories with their tagmap entries and fragments, and of construct categories.
 */
public class ContentRepositoryFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public ContentRepositoryFactory(String configKey) {
		super(configKey);
		provide(ContentRepository.class, ContentRepository.TYPE, "contentrepository", ContentRepository::new);
		provide(TagmapEntry.class, TagmapEntry.TYPE, "tagmap", TagmapEntry::new);
		provide(CrFragment.class, CrFragment.TYPE, "cr_fragment", CrFragment::new);
		provide(CrFragmentEntry.class, CrFragmentEntry.TYPE, "cr_fragment_entry", CrFragmentEntry::new);
		provide(ConstructCategory.class, ConstructCategory.TYPE, "construct_category", ConstructCategory::new);
	}
}
